package cn.galvilio.icdevicemanager.manager.worker.skip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;

/**
 * The README example (not part of the default test run): an app and a station stand-in around one
 * ICBaseStationWorker. Run it with: mvn -B test -Dtest=StationExample
 */
@RunWith(RobolectricTestRunner.class)
public class StationExample {
    private Station station;
    private int events;
    private int frames;

    @Test
    public void run() {
        station = new Station(new ICBaseStationWorker());
        step("connect");
        station.connect(Station.FFF1);
        show();

        step("set timing mode, 60 s");
        station.setting(1, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode,
                Station.map("type", 0, "mode", ICConstant.ICSkipMode.ICSkipModeTiming, "setting", 60));
        System.out.println("  answer: " + station.answers.get(1));
        show();

        step("the station reports progress of node 3");
        station.send(0xF5, 3, "mode", 2, "param", 60, "count_time", 30, "count", 52, "freq_count", 0, "battery", 90);
        show();

        step("the station reports the result of node 3");
        station.send(0xF6, 3, "mode", 2, "param", 60, "count_time", 60, "time", (int) ICCommon.getTimestamp(), "count", 110,
                "avg", 110, "fast", 124, "freq_count", 1, "mac", "AABBCCDDEE03");
        show();
    }

    private static void step(String name) {
        System.out.println("== " + name);
    }

    /** Prints the events and the frames written since the last call. */
    private void show() {
        for (; events < station.events.size(); events++) {
            Object[] event = station.events.get(events);
            Object data = event[1];
            if (data instanceof ICSkipData) {
                ICSkipData skip = (ICSkipData) data;
                data = String.format("node %d, %s, %d skips in %d s, %.0f kcal, stabilized %b", skip.nodeId, skip.mode,
                        skip.skip_count, skip.elapsed_time, skip.calories_burned, skip.isStabilized);
            }
            System.out.println("  event " + event[0] + ": " + data);
        }
        for (; frames < station.written.size(); frames++) {
            System.out.println("  written " + station.written.get(frames));
        }
    }
}
