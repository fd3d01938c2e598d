package mic.app.gastosdecompras.database;

import android.content.Context;
import android.util.Log;

import java.util.List;

import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.utils.Utilities;

/**
 * The selected project, which every screen reads, among the projects of the session's subscription.
 */
public class DatabaseRepeatProcess {

    private static final String TAG = "DATABASE_REPEAT_PROCESS";
    private final Context context;
    private final DaoProject daoProject;

    public DatabaseRepeatProcess(Context context) {
        this.context = context;
        this.daoProject = Room.Companion.database(context).DaoProject();
    }

    /**
     * With none selected, the project of the lowest key is selected and returned; 0 when the
     * subscription has no project.
     */
    public int getSelectedProjectPk() {
        int fkSubscription = new Utilities(context).getFkSubscription();
        EntityProject project = daoProject.getSelected(fkSubscription);
        if (project != null) {
            return project.getPkProject();
        }
        List<EntityProject> projects = daoProject.getBySubscription(fkSubscription);
        if (projects.isEmpty()) {
            return 0;
        }
        int pkProject = projects.get(0).getPkProject();
        selectedProject(pkProject);
        return pkProject;
    }

    public void selectedProject(int pkProject) {
        Log.i(TAG, "selectedProject(): " + pkProject);
        daoProject.select(pkProject);
    }
}
