package cn.galvilio.icdevicemanager.notify.worker;

/**
 * The events a worker posts to its delegate.
 */
public class ICWUploadEvent {

    /**
     * Connected posts null for the station itself, then a map with a nodeId for each node.
     */
    public enum ICWUploadEventType {
        ICWUploadEventTypeConnected,
        ICWUploadEventTypeDisConnected,
        ICWUploadEventTypeUploadData,
        ICWUploadEventTypeUploadHistoryData
    }
}
