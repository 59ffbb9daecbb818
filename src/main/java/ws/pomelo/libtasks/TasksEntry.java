package ws.pomelo.libtasks;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.List;
import java.util.Vector;

/**
 * Collection of tasks from the online server,
 * with one list of tasks per task list.
 */
public class TasksEntry {
  /**
   * getList() index i matches getTasks() index i, as long as addTaskList is called once per list
   * in list order.
   */
  List<TaskList> list;
  Vector<List<Task>> tasks = new Vector<List<Task>>();
  
  
  public TasksEntry() {
  }

  /**
   * @return the list
   */
  public List<TaskList> getList() {
    return list;
  }

  /**
   * @param list the list to set
   */
  public void setList(List<TaskList> list) {
    this.list = list;
  }

  /**
   * @return the tasks
   */
  public Vector<List<Task>> getTasks() {
    return tasks;
  }

  /**
   * @param tasks the tasks to set
   */
  public void setTasks(Vector<List<Task>> tasks) {
    this.tasks = tasks;
  }
  
  /**
   * Appends in call order; the order of calls decides which task list the data is paired with.
   */
  public void addTaskList(List<Task> data) {
    tasks.add(data);
  }

}
