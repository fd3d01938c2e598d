package mic.app.gastosdecompras.utils;

import android.content.Context;
import android.util.Log;

import java.util.List;

import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityCategory;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.database.entity.EntitySubscription;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.json.Services;

/**
 * Makes sure whoever is in session has its preference row, and that the session's subscription
 * has projects and categories; it first brings back the session's user and its subscription (a
 * reset deletes them): the local user 0, or the logged account's from the session. The listener
 * hears whether anything was added.
 */
public class SetUserPreference {

    private static final String TAG = "SET_USER_PREFERENCE";

    public SetUserPreference(Context context, Services.OnFinished listener) {
        Log.i(TAG, "SetUserPreference()");
        Room room = Room.Companion.database(context);
        Utilities utilities = new Utilities(context);
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        int fkSubscription = utilities.getFkSubscription();
        boolean updated = false;

        if (!utilities.isLogged() && room.DaoUser().get(0) == null) {
            room.DaoUser().insert(new EntityUser());
            room.DaoSubscription().insert(new EntitySubscription());
            updated = true;
        } else if (utilities.isLogged() && room.DaoUser().get(utilities.getFkUser()) == null) {
            // A reset deletes the account's rows; the server still holds them and the next sync refreshes them
            EntityUser user = new EntityUser();
            user.setPkUser(utilities.getFkUser());
            user.setEmail(utilities.getEmail());
            room.DaoUser().insert(user);
            EntitySubscription subscription = new EntitySubscription();
            subscription.setPkSubscription(fkSubscription);
            subscription.setFkUser(utilities.getFkUser());
            subscription.setFinish(utilities.getFinish());
            room.DaoSubscription().insert(subscription);
            updated = true;
        }

        boolean isOwner = validationGetPk.getOwner() == 1;
        EntityPreference preference = isOwner ? room.DaoPreference().getByUser(validationGetPk.getPk())
                : room.DaoPreference().getBySubUser(validationGetPk.getPk());
        boolean hasOwnerRow = isOwner ? room.DaoUser().get(validationGetPk.getPk()) != null : room.DaoSubUser().get(validationGetPk.getPk()) != null;
        if (preference == null && hasOwnerRow) {
            preference = new EntityPreference(isOwner, validationGetPk.getPk());
            // The local user keeps the default key 0
            preference.setPkPreference(validationGetPk.getPk() == 0 ? 0 : room.DaoPreference().max() + 1);
            room.DaoPreference().insert(preference);
            updated = true;
        }

        if (room.DaoSubscription().get(fkSubscription) != null) {
            // With an account the defaults reach the server at the next sync
            int localUpdate = fkSubscription != 0 ? 1 : 0;
            if (room.DaoProject().getBySubscription(fkSubscription).isEmpty()) {
                List<EntityProject> projects = Room.Companion.getProjects(context, fkSubscription);
                projects.forEach(project -> project.setLocalUpdate(localUpdate));
                room.DaoProject().insert(projects);
                updated = true;
            }
            if (room.DaoCategory().getBySubscription(fkSubscription).isEmpty()) {
                List<EntityCategory> categories = Room.Companion.getCategories(context, fkSubscription);
                categories.forEach(category -> category.setLocalUpdate(localUpdate));
                room.DaoCategory().insert(categories);
                updated = true;
            }
        }
        listener.onFinish(updated);
    }
}
