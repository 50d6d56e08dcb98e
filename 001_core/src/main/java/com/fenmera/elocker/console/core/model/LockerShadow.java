/*
 * Model of a locker's shadow document. It keeps state and metadata, and setReported splits the
 * reported map into per-box LockerBox objects and the locker profile. Boxes live in one list that
 * setReported rebuilds on each call, and getBoxes hands out that same list.
 */
package com.fenmera.elocker.console.core.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Project: elocker
 * @Description: AWS Iot Shadow Document Model definition
 */
public class LockerShadow {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockerShadow.class);

    private LockerShadowState state;

    private LockerShadowMetadata metadata;

    /**
     * There is no setter. setReported clears and refills this list, so a reference taken from
     * getBoxes sees every rebuild.
     */
    private List<LockerBox> boxes = new ArrayList<>(50);

    private LockerProfile profile;

    public LockerShadowState getState() {
        return state;
    }

    public void setState(LockerShadowState state) {
        this.state = state;
    }

    public LockerShadowMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(LockerShadowMetadata metadata) {
        this.metadata = metadata;
    }

    public List<LockerBox> getBoxes() {
        return boxes;
    }

    public LockerProfile getProfile() {
        return profile;
    }

    /**
     * reported must not be null: forEach would throw after state had already been updated. Boxes
     * are added in the map's iteration order.
     */
    public void setReported(Map<String, Object> reported) {
        if (null != state) {
            state.setReported(reported);
        }
        boxes.clear();
        reported.forEach((s, o) -> {
            // A key such as "box2_15" yields bay 2 and box 15. matches needs the whole key to fit,
            // so "box2_15x" is skipped. A digit run too long for an int throws
            // NumberFormatException.
            if (s.matches("box(\\d+)_(\\d+)")) {
                Pattern pattern = Pattern.compile("box(\\d+)_(\\d+)");
                Matcher matcher = pattern.matcher(s);
                // find must run before group can be read. The earlier matches check guarantees it
                // succeeds.
                matcher.find();
                Integer bayNum = Integer.parseInt(matcher.group(1));
                Integer boxNum = Integer.parseInt(matcher.group(2));
                // Each value is round-tripped through JSON text so fastjson can bind a generic Map
                // into a LockerBox.
                LockerBox temp = JSON.parseObject(JSON.toJSONString(o), LockerBox.class);
                temp.setBayNum(bayNum);
                temp.setBoxNum(boxNum);
                boxes.add(temp);
            } else if ("lockerProfile".equals(s)) {
                // Any other key is ignored. profile keeps its previous value when the map has no
                // lockerProfile key.
                profile = JSON.parseObject(JSON.toJSONString(o), LockerProfile.class);
            }
        });
    }

}
