/*
 * Declares one method returning a Play services Task; ClientFactory supplies ClientImpl as the
 * implementation.
 */
package app.identifier;

import com.google.android.gms.tasks.Task;

public interface ClientProvider {

  public Task getClient();

}
