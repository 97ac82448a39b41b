package kd.bos.govern.eventdata.types;

/**
 * Stand-in for the host platform's multi-tenant event types.
 */
public class MultiTenantResourceEvent {

    public static class FilePermissionErrorEvent {
        private static final FilePermissionErrorEvent INSTANCE = new FilePermissionErrorEvent();

        public static FilePermissionErrorEvent getInstance() {
            return INSTANCE;
        }

        @Override
        public String toString() {
            return "FilePermissionErrorEvent";
        }
    }
}
