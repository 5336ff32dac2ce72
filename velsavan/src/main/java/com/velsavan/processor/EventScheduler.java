/*
 * Keeps a static registry of event classes, each named by its simple class name and optionally
 * given a default cron from @Crontab. getEvents merges that registry once with the stored "events"
 * configuration into a cached list of name/cron/desc rows. start creates the shared executor when
 * none exists and schedules every row that has a cron. trigger fires an event by hand. update
 * reschedules one event and saves the whole list. Events must be registered before the first
 * getEvents call, because the cache is built only once.
 */
package com.velsavan.processor;

import com.velsavan.ZenData;
import com.velsavan.annotation.Crontab;
import com.velsavan.domain.ZenUser;
import com.velsavan.event.EventBus;
import com.velsavan.h.event.EventDeclare;
import com.velsavan.interfaces.IEvent;
import com.velsavan.kit.EventKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.schedule.CronExecutor;
import com.velsavan.schedule.TaskScheduler;
import com.velsavan.task.NamedThreadFactory;
import com.velsavan.task.Task;
import com.velsavan.task.TaskManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.quartz.CronExpression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(EventScheduler.class);


    /**
     * Registration order is row order. When two entries share a name, lookups use the first one.
     */
    private static final List<EventDeclare> registeredEvents = new ArrayList<>();

    private static final String EVENTS_KEY = "events";

    /**
     * Null until the first getEvents call. After that the same list is returned every time, and
     * update edits it in place.
     */
    private static List<Map<String, Object>> cachedEvents = null;

    /**
     * Events whose classes share a simple name from different packages collide here.
     */
    public static void register(IEvent<?> event) {
        // 判断 是否有注解
        Class<?> c = event.getClass();
        String name = c.getSimpleName();
        EventDeclare eventDeclare = new EventDeclare(name, c);
        Crontab crontab = c.getAnnotation(Crontab.class);
        if (crontab != null) {
            eventDeclare.setCrontab(crontab.value());
        }
        registeredEvents.add(eventDeclare);
    }

    public static void start() {
        // While install mode is on (InstallRoute.instance is set), nothing is scheduled.
        if (InstallRoute.instance != null) {
            return;
        }
        // A two-thread executor is created only when TaskManager has none, so an executor set
        // elsewhere is reused.
        if (null == TaskManager.getExecutor()) {
            CronExecutor scheduler = new CronExecutor(2, new NamedThreadFactory("task@"));
            // 默认两个线程公用
            TaskManager.init(scheduler);
        }
        List<Map<String, Object>> cfg = getEvents();
        for (Map<String, Object> row : cfg) {
            // Rows without a cron are listed but not scheduled. An invalid cron throws from
            // schedule and stops the rest of the loop.
            if (row.containsKey("cron")) {
                String cron = row.get("cron").toString();
                schedule(row.get("name").toString(), cron);
            }
        }
    }

    /**
     * Returns false for an empty name, an unknown name or an event class without a default
     * constructor. Otherwise it posts the event parsed from params and logs the user's nick and
     * id, so user must be non-null here.
     */
    public static boolean trigger(String name, String params, ZenUser user) {
        if (StringKit.isEmpty(name)) {
            return false;
        }
        for (EventDeclare evd : registeredEvents) {
            if (evd.getName().equals(name)) {
                if (!evd.hasDefaultConstructor()) {
                    return false;
                }
                EventBus.post(evd.parse(params));
                LOG.info(user.getNick() + "[" + user.getId() + "]手工执行了事件" + name);
                return true;
            }
        }
        return false;
    }

    // 初始化
    public static List<Map<String, Object>> getEvents() {
        if (cachedEvents != null) {
            return cachedEvents;
        }
        // The cache is assigned before the loop, so with no registered events it stays an empty
        // list.
        String cfg = ConfigSync.loadConfigContent(EVENTS_KEY);
        // 设置缓存
        cachedEvents = new ArrayList<>();

        List<Map<String, Object>> jobs = null;
        if (cfg != null) {
            jobs = JsonKit.parseAsListMap(JsonKit.stringify(cfg));
        }
        if (jobs == null) {
            jobs = new ArrayList<>();
        }
        Map<String, Object> row;
        Map<String, Object> one;
        // Rows exist only for registered events; stored entries for other names are dropped. A
        // stored cron overrides the @Crontab value, which is used only when the stored entry has
        // no cron key.
        for (EventDeclare evd : registeredEvents) {
            row = new HashMap<>();
            row.put("name", evd.getName());
            one = findEvent(evd.getName(), jobs);
            if (one != null && one.containsKey("cron")) {
                row.put("cron", one.get("cron"));
            } else if (StringKit.isNotEmpty(evd.getCrontab())) {
                row.put("cron", evd.getCrontab());
            }
            // desc comes only from the stored configuration.
            if (one != null) {
                if (one.containsKey("desc")) {
                    row.put("desc", one.get("desc"));
                }
            }
            cachedEvents.add(row);
        }
        return cachedEvents;
    }

    private static Map<String, Object> findEvent(String name, List<Map<String, Object>> jobs) {
        for (Map<String, Object> one : jobs) {
            if (name.equals(one.get("name"))) {
                return one;
            }
        }
        return null;
    }

    // name cron
    public static void update(ZenData data) {
        // Reads the name, cron and desc fields to build the replacement row.
        String name = data.get("name");
        String cron = data.get("cron");
        Map<String, Object> one = new HashMap<>();
        one.put("name", name);
        one.put("cron", cron);
        one.put("desc", data.get("desc"));
        // A bad cron throws here, before the running task, the list and the stored row change.
        if (StringKit.isNotEmpty(cron) && !CronExpression.isValidExpression(cron)) {
            throw new RuntimeException(name + "任务表达式格式错误");
        }
        // 更新autoTask ScheduledTask
        TaskManager.cancelTask(name);
        // An empty cron cancels the task and schedules nothing, which leaves the event without a
        // schedule.
        EventScheduler.schedule(name, cron);
        List<Map<String, Object>> jobs = getEvents();
        // Replaces the matching cached row. A name that is not registered changes no row, but the
        // list is still saved.
        for (int i = 0; i < jobs.size(); i++) {
            if (name.equals(jobs.get(i).get("name"))) {
                jobs.set(i, one);
                break;
            }
        }
        // Saves every cached row under "events", so the next getEvents after a restart merges
        // these values.
        ConfigSync.saveConfig(EVENTS_KEY, JsonKit.stringify(jobs));
    }

    /**
     * An empty cron is a no-op, and an unknown name or an event without a default constructor
     * schedules nothing. Each run builds a fresh event instance and passes it to EventKit.trigger,
     * and the task gets its own copy of the parsed expression.
     */
    private static void schedule(String name, String cron) {
        if (StringKit.isEmpty(cron)) {
            return;
        }
        TaskScheduler scheduler = TaskManager.getExecutor();
        ScheduledFuture<?> future;
        CronExpression expression;
        try {
            expression = new CronExpression(cron);// 验证表达式是否合法
            for (EventDeclare evd : registeredEvents) {
                if (evd.getName().equals(name)) {
                    if (!evd.hasDefaultConstructor()) {
                        return;
                    }
                    Task task = new Task(name, new CronExpression(expression), evd);
                    task.setTask(() -> {
                        EventKit.trigger(evd.newInstance());
                    });
                    future = scheduler.scheduleTask(task);
                    // The future is attached to the task only after scheduling succeeds, and then
                    // the task is added to TaskManager.
                    task.setFuture(future);
                    TaskManager.addTask(task);
                    return;
                }
            }
        } catch (ParseException e) {
            // A ParseException is rethrown unchecked with the event name in the message.
            throw new RuntimeException(name + "任务表达式格式错误");
        }
    }


}
