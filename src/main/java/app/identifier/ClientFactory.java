/*
 * Builds the ClientProvider by wrapping the given application context in a ClientImpl.
 */
package app.identifier;

import android.content.Context;

import client.ClientImpl;

public abstract class ClientFactory {
  public static ClientProvider create(Context applicationContext) {
    return new ClientImpl(applicationContext);
  }
}
