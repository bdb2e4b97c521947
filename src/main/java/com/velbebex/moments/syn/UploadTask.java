/*
 * Describes one upload task: a task id and local note id, an int operation type, and the diary
 * data as a ServerDiary, an UpdateServerDiary or both. Each field has a plain getter and setter
 * with no checks.
 */
package com.velbebex.moments.syn;

public class UploadTask {

    public UploadTask() {
    }

    /**
     * Stores every argument as given: oper becomes operationType and serverDiary becomes diary,
     * and neither diary argument is checked for null.
     */
    public UploadTask(int taskId, long noteId, ServerDiary serverDiary, UpdateServerDiary updateDiary,
                      int oper) {
        super();
        this.taskId = taskId;
        this.noteId = noteId;
        this.diary = serverDiary;
        this.updateDiary = updateDiary;
        this.operationType = oper;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public ServerDiary getDiary() {
        return diary;
    }

    public void setDiary(ServerDiary serverDiary) {
        this.diary = serverDiary;
    }

    @Override
    public String toString() {
        // The text leaves out updateDiary.
        return "UploadTask [taskId=" + taskId + ", noteId=" + noteId + ", diary=" + diary + ", operationType=" + operationType + "]";
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public UpdateServerDiary getUpdateDiary() {
        return updateDiary;
    }

    public void setUpdateDiary(UpdateServerDiary updateDiary) {
        this.updateDiary = updateDiary;
    }

    /**
     * Operation code; this class defines none of its values.
     */
    private int operationType;

    // 日记
    private UpdateServerDiary updateDiary;
    // 日记
    private ServerDiary diary;
    private int taskId;
    private long noteId;

}
