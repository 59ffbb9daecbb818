/*
 * Pushes local changes to the Google Tasks service in a fixed order: it inserts the added tasks,
 * rewrites the modified ones and deletes the removed ones, then reloads every list with its tasks
 * and passes them to the activity's TasksDataListener.callBack. beginTransaction is called before
 * any request, and updateUid is called after each insert. An IOException stops the remaining
 * steps, while server changes already made stay in place.
 */
package ws.pomelo.libtasks;

import android.app.Activity;
import android.util.Log;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.List;

/**
 * Asynchronously upload added, modified and deleted tasks, then reload the task lists.
 */
public class AsyncUploadTasks extends CommonAsyncTask {

	private com.google.api.services.tasks.Tasks service;
	private Interface in;
	private List<String> tasks;
	private List<GTasksData> add, modified, deleted;

	public AsyncUploadTasks(Activity activity, 
			com.google.api.services.tasks.Tasks service,
			List<GTasksData> add,
			List<GTasksData> mod,
			List<GTasksData> delete) {
		super(activity, service);
		this.service = service;
		this.add = add;
		this.modified = mod;
		this.deleted = delete;
	}
	
	@Override
	protected void doInBackground() throws IOException {
		TasksDataListener callback = (TasksDataListener) activity;
		callback.beginTransaction();

		for (int i = 0; i < add.size(); i++) {
			Task newTask = new Task();
			newTask.setTitle(add.get(i).getName());
			newTask.setNotes(add.get(i).getMemo());

			// The insert goes into the list named by getListUid, and the server returns the new
			// task's id, which updateUid links to the local getId.
			Task result = client.tasks().insert(add.get(i).getListUid(), newTask)
					.execute();
			callback.updateUid(add.get(i).getId(), result.getId(), add.get(i).getListUid());
		}

		for (int i = 0; i < modified.size(); i++) {
			Log.v("xxx", "id: " + modified.get(i).getUid() + " cid: "
					+ modified.get(i).getListUid());
			// The server copy is fetched first and only its title and notes are replaced, so its
			// other fields are sent back unchanged in the update.
			Task result = client.tasks().get(modified.get(i).getListUid(),
					modified.get(i).getUid()).execute();
			result.setTitle(modified.get(i).getName());
			result.setNotes(modified.get(i).getMemo());

			client.tasks()
					.update(modified.get(i).getListUid(),
							modified.get(i).getUid(), result).execute();
		}

		// Deletes each entry's task, by its uid, from its task list on the server
		for (int i = 0; i < deleted.size(); i++) {
			client.tasks().delete(deleted.get(i).getListUid(), deleted.get(i).getUid()).execute();
		}

		TasksEntry entry = new TasksEntry();

		{
			// The reload runs after the changes so the entry reflects the server's state, and
			// lists and per-list tasks share indexes as in AsyncLoadTasks.
			TaskLists taskLists = client.tasklists().list().execute();
			List<TaskList> taskList = taskLists.getItems();
			entry.setList(taskList);
			for (int i = 0; i < taskList.size(); i++) {

				List<Task> tasks = client.tasks()
						.list(taskList.get(i).getId())
						.setFields("items/*")
						.execute().getItems();
				entry.addTaskList(tasks);
			}
		}

		callback.callBack(entry);

		return;
	}

	public static void run(Activity activity,
			com.google.api.services.tasks.Tasks service,
			List<GTasksData> add,
			List<GTasksData> modified,
			List<GTasksData> deleted ) {

		new AsyncUploadTasks(activity, service, add, modified, deleted)
				.execute();

	}

}
