package com.oe.common.util;

import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.CommonTask;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskUtil {
    private final static Logger log = LoggerFactory.getLogger(TaskUtil.class);

    private static ObservableSet<CommonTask> runningTasks = FXCollections.synchronizedObservableSet(FXCollections.observableSet(new HashSet<>()));
    private static ObservableSet<CommonTask> scheduledToRun = FXCollections.synchronizedObservableSet(FXCollections.observableSet(new HashSet<>()));
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    private static ScheduledExecutorService scheduledPoolService = Executors.newScheduledThreadPool(1);

    public static void debugDelay() {
        int delay = 0;
        try {
            IPropertyService ps = ServiceUtil.get(IPropertyService.class);
            String delayStr = ps.get("debug.task.delay");
            // A missing or non-numeric property falls back to no delay.
            delay = Integer.parseInt(delayStr);
        } catch (Exception ex) {
            delay = 0;
        }

        if (delay>0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    public static boolean alreadyRunning(CommonTask task) {
        synchronized (TaskUtil.class) {
            // A null lock object never conflicts; otherwise tasks conflict when they share the
            // same lock instance (identity, not equals), and the task itself is excluded. Each set
            // is read through a copy taken under its own lock, as other threads change it outside
            // the class lock.
            if (task.getLockObject() == null) {
                return false;
            } else {
                return List.copyOf(runningTasks).stream()
                        .filter(t -> t != task)
                        .map(CommonTask::getLockObject)
                        .anyMatch(obj -> obj == task.getLockObject())
                        ||
                        List.copyOf(scheduledToRun).stream()
                                .filter(t -> t != task)
                                .map(CommonTask::getLockObject)
                                .anyMatch(obj -> obj == task.getLockObject());
            }
        }
    }

    /**
     * Moves the task between the two sets under the class lock so alreadyRunning never sees it in
     * neither set.
     */
    public static void setRunning(CommonTask task) {
        synchronized (TaskUtil.class) {
            log.info("setRunning for " + task.getName());
            scheduledToRun.remove(task);
            runningTasks.add(task);
        }
    }

    public static void removeFromScheduled(CommonTask task) {
        log.info("removeFromScheduled for " + task.getName());
        scheduledToRun.remove(task);
    }

    public static void start(CommonTask task) {
        log.info("start and scheduledToRun.add for " + task.getName());
        scheduledToRun.add(task);
        // Removing from runningTasks when the task stops is what lets stopApp exit once all work
        // ends.
        task.runningProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                log.info("Task " + task.getName() + " started");
            } else {
                log.info("Task " + task.getName() + " stopped with state " + task.getState());
                if (task.getState().equals(Worker.State.FAILED)) {
                    log.info("Task " + task.getName() + " FAILED state happened because of: ", task.getException());
                }
                runningTasks.remove(task);
            }
        });
        // Submission is deferred to the FX thread; the task stays in scheduledToRun until
        // setRunning is called.
        Platform.runLater(() -> executorService.submit(task));
    }

    public static void stopApp() {
        // Exits at once only when nothing is running, even if tasks are still scheduled; otherwise
        // it waits for both sets to drain.
        if (runningTasks.size() == 0) {
            System.exit(0);
        } else {
            runningTasks.addListener((SetChangeListener) change -> {
                log.info("runningTasks: " + runningTasks.size());
                if (runningTasks.size() == 0 && scheduledToRun.size() == 0) System.exit(0);
            });
        }
    }

    /**
     * Функция запускает выполнение таска с учетом его зависимостей от других. Запуск идет по мере выполнения зависимостей.
     * Как только все задачи выполнены (successfuly or not) вызывается коллбэк
     */
    public static void startAllTasks(ObservableList<CommonTask> tasks, Runnable onSuccess, Consumer<List<CommonTask>> onError) {
        // An empty list completes at once: onSuccess runs on the caller's thread and onError is
        // never called.
        if (tasks.size() == 0) {
            if (onSuccess != null) onSuccess.run();
        } else {
            List<CommonTask> failed = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());

            // Counts down once per task that reaches a final state, a task whose dependency fails
            // or is cancelled being cancelled itself; the callback fires when it reaches zero.
            AtomicInteger runningCount = new AtomicInteger(tasks.size());
            tasks.forEach(task -> {
                //если нет завишимостей, можно сразу запускать. но вначале установим слушатель
                task.stateProperty().addListener((observable, oldValue, newValue) -> {
                    // Only terminal states count; SCHEDULED and RUNNING are skipped, as is READY,
                    // because it is not a state a started task returns to.
                    if (!newValue.equals(Worker.State.RUNNING) && !newValue.equals(Worker.State.SCHEDULED)) {
                        if (newValue.equals(Worker.State.FAILED)) {
                            failed.add(task);
                            log.error("Error in task " + task.getName(), task.getException());
                        }
                        //task done here
                        checkExitState(onSuccess, onError, failed, runningCount);
                    }
                });
            });

            //ставим слушателей на состояние задач-зависимостей для всех задач
            tasks.forEach(task -> {
                if (task.getDependency() != null) {
                    //слушаем зависимость и как только она успешно выполнится - стартуем таск
                    task.getDependency().stateProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue.equals(Worker.State.SUCCEEDED)) {
                            start(task);
                        } else if (newValue.equals(Worker.State.FAILED) || newValue.equals(Worker.State.CANCELLED)) {
                            // A dependent task is never started when its dependency fails; cancelling
                            // it releases its slot in runningCount and passes on to its own dependents.
                            task.cancel();
                        }
                    });
                }
            });

            //и вот здесь стартуем задачи
            tasks.forEach(task -> {
                // Tasks with a dependency are started only from the dependency listener; a
                // dependency outside this list still starts them once it succeeds.
                if (task.getDependency() == null) {
                    start(task);
                }
            });
        }
    }

    private static void checkExitState(Runnable onSuccess, Consumer<List<CommonTask>> onError, List<CommonTask> failed, AtomicInteger runningCount) {
        // Exactly one caller sees zero, so onSuccess or onError runs once, on whichever thread
        // made the final state change.
        if (runningCount.decrementAndGet() == 0) {
            if (failed.isEmpty()) {
                if (onSuccess != null) onSuccess.run();
            } else {
                if (onError != null) onError.accept(failed);
            }
        }
    }

    public static ScheduledFuture schedule(Runnable task, long delay) {
        return schedule(task, delay, TimeUnit.SECONDS);
    }

    public static ScheduledFuture schedule(Runnable task, long delay, TimeUnit timeUnit) {
        // Repeats with the delay also as initial delay; a delay of 0 or less makes
        // scheduleWithFixedDelay throw IllegalArgumentException.
        return scheduledPoolService.scheduleWithFixedDelay(task, delay, delay, timeUnit);
    }
}
