package ws.pomelo.libtasks;

import java.io.IOException;

/**
 * The activity given to Interface and the async tasks must implement this, because they cast it
 * without a check. Calls from the async tasks arrive on the background thread.
 */
public interface TasksDataListener {

    /**
     * The implementer is given the task entry list when
     * loading tasks from the server has finished.
     */
    void callBack(TasksEntry entry);

    /**
     * Called before local changes start being uploaded.
     */

    void beginTransaction ();

/**
 * An error was encountered in the process of trying to load or
 * upload data to/from the cloud.
 * @param e the error that occurred
 */
    void errorOccurred(IOException e);

    /**
     * This is called when a new task is added in order to
     * associate the unique identifier in the cloud server
     * with the task in our local database.
     *
     * @param id - ID of the task in the associated database
     * @param newid - ID of the task in the server
     * @param listid - ID of the task list in the server
     */
     void updateUid(long id, String newid, String listid);
    
    /**
     * Called after a picked account is saved, or after authorization is granted.
     */
    void accountSelected();


}
