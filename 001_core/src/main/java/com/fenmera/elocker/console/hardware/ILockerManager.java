package com.fenmera.elocker.console.hardware;

import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

import java.util.List;

/**
 * The locker's door board and the receipt printer behind it.
 */
public interface ILockerManager {

    void setEventBus(ManagedEventBus eventBus);

    void setLockerHost(String lockerHost);

    void setLockerPort(Integer lockerPort);

    void setLockerBoard(Integer lockerBoard);

    /**
     * The boxes that queryAllDoorStatus answers for.
     */
    void setLockerBoxes(List<? extends LockerBox> lockerBoxes);

    void start();

    void stop();

    /**
     * Opens the door. The listener, when given, then receives the box-closed events.
     */
    void openBox(LockerBox box, BoxClosedListener listener) throws BoxOpenedException, LockerHardwareException;

    void onBoxClosedEvent(BoxClosedListener listener);

    List<LockerBox> queryAllDoorStatus() throws LockerHardwareException;

    LockerDoorStatus queryBoxDoorStatus(LockerBox box) throws LockerHardwareException;

    /**
     * Sends one printer command (printer_init, printer_text, ...). Printer failures are unchecked
     * Printer*Exceptions.
     */
    void sendCommand(String name, String arg);

    PrinterStatus printerStatus() throws LockerHardwareException;

    interface BoxClosedListener {
        void onBoxClosedOnceEvent(BoxClosedEvent event);
    }
}
