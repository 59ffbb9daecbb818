/*
 * Loads every task list from the Google Tasks service off the UI thread, then loads each list's
 * tasks, and hands both to the activity as one TasksEntry through TasksDataListener.callBack.
 * Lists are stored first and each list's tasks are appended in the same order, so index i of
 * getTasks() belongs to index i of getList().
 */
package ws.pomelo.libtasks;

import android.app.Activity;
import android.util.Log;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.List;

public class AsyncLoadTasks extends CommonAsyncTask {

  private com.google.api.services.tasks.Tasks service;
  private Interface in;

  
  AsyncLoadTasks(Activity activity,  com.google.api.services.tasks.Tasks service,
      Interface in) {
    super(activity, service);
    this.service = service;
    this.in = in;
  }

  @Override
  protected void doInBackground() throws IOException {
    TasksEntry entry = new TasksEntry();
    // The activity must implement TasksDataListener, or this cast throws ClassCastException.
    TasksDataListener callback = (TasksDataListener) activity;

      TaskLists taskLists = client.tasklists().list().execute();
      List<TaskList> taskList = taskLists.getItems();
      entry.setList(taskList);

      for (int i = 0; i < taskList.size(); i++) {

        Log.v("rtr", "List: "+taskList.get(i).getTitle()+" id: "+taskList.get(i).getId());

        List<Task> tasks = client.tasks()
                          .list(taskList.get(i).getId())
                          .setFields("items/*")
                          .execute().getItems();

        entry.addTaskList(tasks);
       
      }
      callback.callBack(entry);

  }

  static void run(Activity activity, com.google.api.services.tasks.Tasks service,
      Interface in) {
    new AsyncLoadTasks(activity, service, in).execute();
  }


}
