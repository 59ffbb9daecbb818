package ws.pomelo.libtasks;

import com.google.api.services.tasks.Tasks;

/**
 * Getter and setter contract for a shared Tasks API client.
 */
public interface TaskInterface {

  /**
   * @param service the service to set
   */
  public abstract void setService(Tasks service);

  /**
   * @return the service
   */
  public abstract Tasks getService();

}
