/*
 * UpdateTask.start calls isAvailable and runs execute only when it returns true.
 */
package update.task;

public interface UpdateStrategy {

    boolean isAvailable();//是否有效的策略

    void execute(UpdateTask task);//执行下载
}
