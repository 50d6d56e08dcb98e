package com.fenmera.elocker.console.core.model;

import java.util.Map;

/**
 * @Project: elocker
 * @Description: AWS Iot Shadow Document state node
 */
public class LockerShadowState {

    private Map<String, Object> reported;

    public Map<String, Object> getReported() {
        return reported;
    }

    public void setReported(Map<String, Object> reported) {
        this.reported = reported;
    }

    /**
     * The desired state that the cloud asks for: a ticket and the parcels (id to size id) to reserve.
     */
    public static class ThingShadowDesiredNode {

        private String ticketId;
        private Map<String, String> reservedParcels;

        public String getTicketId() {
            return ticketId;
        }

        public void setTicketId(String ticketId) {
            this.ticketId = ticketId;
        }

        public Map<String, String> getReservedParcels() {
            return reservedParcels;
        }

        public void setReservedParcels(Map<String, String> reservedParcels) {
            this.reservedParcels = reservedParcels;
        }
    }
}
