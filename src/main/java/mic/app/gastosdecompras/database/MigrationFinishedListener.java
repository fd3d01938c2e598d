/*
 * Routes a Services.OnFinished callback to one of MigrateCursorToRoom's static handlers, chosen by
 * the id fixed at construction, and passes the migrator and the finished flag along. A single
 * listener class serves every migration step, and each instance is bound to one step.
 */
package mic.app.gastosdecompras.database;

import mic.app.gastosdecompras.json.Services;

public final class MigrationFinishedListener implements Services.OnFinished {
    public final int callbackId;
    public final MigrateCursorToRoom migrator;

    public MigrationFinishedListener(MigrateCursorToRoom migrator, int callbackId) {
        this.callbackId = callbackId;
        this.migrator = migrator;
    }

    @Override
    public final void onFinish(Boolean bool) {
        // Ids 0 to 6 select currency, category, movement, user, subscription, sub-user and project
        // in that order; any other id, such as 7 or -1, falls to the preference handler.
        switch (callbackId) {
            case 0:
                MigrateCursorToRoom.onCurrencyMigrated(migrator, bool);
                return;
            case 1:
                MigrateCursorToRoom.onCategoryMigrated(migrator, bool);
                return;
            case 2:
                MigrateCursorToRoom.onMovementMigrated(migrator, bool);
                return;
            case 3:
                MigrateCursorToRoom.onUserMigrated(migrator, bool);
                return;
            case 4:
                MigrateCursorToRoom.onSubscriptionMigrated(migrator, bool);
                return;
            case 5:
                MigrateCursorToRoom.onSubUserMigrated(migrator, bool);
                return;
            case 6:
                MigrateCursorToRoom.onProjectMigrated(migrator, bool);
                return;
            default:
                MigrateCursorToRoom.onPreferenceMigrated(migrator, bool);
                return;
        }
    }
}
