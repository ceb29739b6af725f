package app.identifier;

import tasks.ClientTask;

public interface ClientProvider {

  /**
   * Implemented by ClientImpl, which ClientFactory.create returns as this interface.
   */
  public ClientTask getClient();

}
