/*
 * Answers the "locker/info" command, marked @Anonymous. It returns a map holding the dry boxes
 * under "boxes" and, under "profile", a new profile that copies only the locker structure from the
 * shadow profile.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.Anonymous;
import com.fenmera.elocker.console.core.model.LockerProfile;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;
import com.fenmera.elocker.console.hardware.LockerBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("locker/info")
@Anonymous
public class LockerInfo extends BaseServiceCommand<String,Map<String,Object>> {

    @Resource
    private ILockerService lockerService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public Map<String, Object> process(String parameter) throws Exception {

        // The shadow profile must not be null, otherwise reading its structure throws
        // NullPointerException.
        LockerProfile profile = lockerService.getShadowProfile();
        // Building a new profile means only the structure field goes out. Every other field keeps
        // whatever a fresh LockerProfile holds.
        LockerProfile temp = new LockerProfile();
        // These are the hardware LockerBox type, not the model one used by other commands.
        List<LockerBox> list = lockerService.getDryBoxes();

        temp.setLockerStructure(profile.getLockerStructure());

        Map<String, Object> map = new HashMap<>();

        map.put("boxes", list);
        map.put("profile", temp);

        return map;

    }
}
