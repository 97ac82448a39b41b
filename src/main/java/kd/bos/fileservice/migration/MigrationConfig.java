/*
 * Turns the per-service migration state properties into MigrationState values and answers whether
 * a file service type is being migrated or has been migrated.
 */
package kd.bos.fileservice.migration;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.manage.FileServiceType;

public class MigrationConfig {
    /**
     * fileServiceType is compared with FileServiceType enum names, so it must be non-null; any
     * other name leaves the state null and the result false.
     */
    public static boolean isMigration(String fileServiceType) {
        MigrationState migrationState = null;
        if(fileServiceType.equals(FileServiceType.ATTACHMENT.name())){
            migrationState = getAttachmentMigrationState();
        }else if(fileServiceType.equals(FileServiceType.IMAGE.name())){
            migrationState = getImageMigrationState();
        }else if(fileServiceType.equals(FileServiceType.ERECEIPT.name())){
            migrationState = getEreceiptMigrationState();
        }

        // Only IN_PROGRESS and COMPLETED count; null (unset) and OTHERS (unrecognised text) both
        // give false.
        return MigrationState.IN_PROGRESS == migrationState || MigrationState.COMPLETED == migrationState;
    }

    public static MigrationState getAttachmentMigrationState() {
        String state = FileServiceFactory.getPropertyByTenant(AttachmentMigrationConfig.ATTACHMENT_MIGRATION_STATE);
        if (state == null || state.isEmpty()) {
            return null;
        }
        // The match ignores case, so "InProgress" gives IN_PROGRESS; an unset property returns
        // null rather than OTHERS, and callers must check for null before passing the state to
        // MigrationStateControl.
        return MigrationState.valueOfName(state);
    }

    public static MigrationState getImageMigrationState() {
        String state = FileServiceFactory.getPropertyByTenant(ImageMigrationConfig.IMAGE_MIGRATION_STATE);
        if (state == null || state.isEmpty()) {
            return null;
        }
        return MigrationState.valueOfName(state);
    }

    public static MigrationState getEreceiptMigrationState() {
        String state = FileServiceFactory.getPropertyByTenant(EreceiptMigrationConfig.ERECEIPT_MIGRATION_STATE);
        if (state == null || state.isEmpty()) {
            return null;
        }
        return MigrationState.valueOfName(state);
    }
}
