/*
 * A plain mutable holder whose fields are package-private, so code in ws.pomelo.libtasks can read
 * them directly. date has a setter but no getter, so outside the package it can be written but not
 * read back.
 */
package ws.pomelo.libtasks;

/**
 * One local task handed to AsyncUploadTasks: the local task id, the server ids of the task and
 * of its task list, and the task's name, memo and date.
 */
public class GTasksData {
  /**
   * id is 0 until setId is called; the String fields start as null.
   */
  long id;
  String uid;
  String listUid;
  String name;
  String memo;
  /**
   * Kept as given: nothing here parses or checks its format.
   */
  String date;

  public GTasksData() {
  }

  /**
   * @return the local task id
   */
  public long getId() {
    return id;
  }

  /**
   * @param id the local task id to set
   */
  public void setId(long id) {
    this.id = id;
  }

  /**
   * @return the server task id
   */
  public String getUid() {
    return uid;
  }

  /**
   * @param uid the server task id to set
   */
  public void setUid(String uid) {
    this.uid = uid;
  }

  /**
   * @return the server task list id
   */
  public String getListUid() {
    return listUid;
  }

  /**
   * @param listUid the server task list id to set
   */
  public void setListUid(String listUid) {
    this.listUid = listUid;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the memo
   */
  public String getMemo() {
    return memo;
  }

  /**
   * @param memo the memo to set
   */
  public void setMemo(String memo) {
    this.memo = memo;
  }

  /**
   * @param date the date to set
   */
  public void setDate(String date) {
    this.date = date;
  }

}
