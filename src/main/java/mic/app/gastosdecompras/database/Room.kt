/*
 * Defines the Room database over the eight entity tables and keeps one instance per application
 * context, built to allow main-thread queries and to use a TRUNCATE journal. The companion also
 * offers cursor readers that yield defaults for absent or null columns, which the entities' cursor
 * constructors use. It also holds the seed data for a new subscription: the numbered currency
 * list, three starting projects, and the income and expense categories from string arrays.
 */
package mic.app.gastosdecompras.database

import android.content.Context
import android.database.Cursor
import androidx.room.Database
import androidx.room.RoomDatabase
import mic.app.gastosdecompras.R
import mic.app.gastosdecompras.database.entity.EntityCategory
import mic.app.gastosdecompras.database.entity.EntityCurrency
import mic.app.gastosdecompras.database.entity.EntityMovement
import mic.app.gastosdecompras.database.entity.EntityPreference
import mic.app.gastosdecompras.database.entity.EntityProject
import mic.app.gastosdecompras.database.entity.EntitySubUser
import mic.app.gastosdecompras.database.entity.EntitySubscription
import mic.app.gastosdecompras.database.entity.EntityUser

/**
 * The app's database. Its tables and columns are named as in the old "database" file
 * (files.DatabaseV2), so a cursor over either file reads alike.
 */
@Database(
    entities = [EntityUser::class, EntitySubscription::class, EntityPreference::class, EntityCurrency::class,
        EntitySubUser::class, EntityProject::class, EntityCategory::class, EntityMovement::class],
    version = 1,
    exportSchema = false
)
abstract class Room : RoomDatabase() {

    /**
     * Each accessor returns the DAO that Room generates for that interface; callers reach them
     * through database(context).
     */
    abstract fun DaoUser(): DaoUser
    abstract fun DaoSubscription(): DaoSubscription
    abstract fun DaoPreference(): DaoPreference
    abstract fun DaoCurrency(): DaoCurrency
    abstract fun DaoSubUser(): DaoSubUser
    abstract fun DaoProject(): DaoProject
    abstract fun DaoCategory(): DaoCategory
    abstract fun DaoMovement(): DaoMovement

    companion object {
        private const val NAME = "room_database"
        private var instance: Room? = null
        /**
         * Records the application context the instance was built for; if a later call brings a
         * different one, a new instance is built and replaces the old.
         */
        private var owner: Context? = null

        /** One database for the application; the screens query it on the main thread. */
        @Synchronized
        fun database(context: Context): Room {
            // The application context is used so that the database never holds on to a destroyed
            // activity.
            val application = context.applicationContext
            if (instance == null || owner !== application) {
                // TRUNCATE keeps every change in the file itself, so a copy of it is a full backup.
                instance = androidx.room.Room.databaseBuilder(application, Room::class.java, NAME)
                    .allowMainThreadQueries()
                    .setJournalMode(JournalMode.TRUNCATE)
                    .build()
                // Recorded so that later calls with the same application reuse this instance.
                owner = application
            }
            // Cannot be null here, since the branch above assigns it whenever it was null.
            return instance!!
        }

        /** 0 when the cursor lacks the column or holds null. */
        fun getInt(cursor: Cursor, column: String): Int {
            // getColumnIndex gives -1 for an absent column, and the check below turns that into 0
            // rather than a cursor error.
            val index = cursor.getColumnIndex(column)
            return if (index < 0 || cursor.isNull(index)) 0 else cursor.getInt(index)
        }

        /**
         * Same rule as getInt: an absent or null column gives 0.0.
         */
        fun getDouble(cursor: Cursor, column: String): Double {
            val index = cursor.getColumnIndex(column)
            return if (index < 0 || cursor.isNull(index)) 0.0 else cursor.getDouble(index)
        }

        /** null when the cursor lacks the column. */
        fun getString(cursor: Cursor, column: String): String? {
            val index = cursor.getColumnIndex(column)
            return if (index < 0) null else cursor.getString(index)
        }

        /** The default currencies, numbered from 1 in this order. */
        fun getCurrencies(): List<EntityCurrency> = listOf(
            "AED" to "\u062f.\u0625", "AKZ" to "Kz", "AFS" to "Af", "ARS" to "$", "AUD" to "$",
            "AZN" to "\u043c\u0430\u043d.", "BAM" to "KM", "BDT" to "\u09f3", "BGN" to "\u043b\u0432.",
            "BHD" to "\t.\u062f.\u0628", "BOB" to "Bs.", "BTC" to "\u0243", "BRL" to "R$", "CAD" to "C$",
            "CHF" to "Fr.", "CLP" to "$", "CNY" to "\u00a5", "COP" to "$", "CRC" to "\u20a1", "CZK" to "K\u010d",
            "DKK" to "kr", "DOP" to "RD$", "EGP" to "\u062c.\u0645", "EUR" to "\u20ac", "GBP" to "\u00a3",
            "GTQ" to "Q", "HKD" to "$", "HNL" to "L", "HRK" to "kn", "HUF" to "Ft", "IDR" to "Rp",
            "ILS" to "\u20aa", "INR" to "\u20b9", "JPY" to "\u00a5", "KES" to "KSh", "KRW" to "\u20a9",
            "KWD" to "\t\u062f.\u0643", "KZT" to "T", "MAD" to "\u062f\u0631\u0647\u0645", "LBP" to "\u0644.\u0644.",
            "LKR" to "Rs", "MXN" to "$", "MYR" to "RM", "NGN" to "\u20a6", "NIO" to "C$", "NOK" to "kr",
            "NZD" to "$", "OMR" to "\u0631.\u0639.", "PAB" to "$", "PEN" to "S/.", "PHP" to "\u20b1",
            "PKR" to "Rs", "PLN" to "z\u0142", "PYG" to "Gs.", "RON" to "lei", "RUB" to "\u20bd",
            "RWF" to "R\u20a3", "SAR" to "\u0631.\u0633", "SEK" to "kr", "SGD" to "$", "SVC" to "\u20a1",
            "THB" to "\u0e3f", "TND" to "\u062f.\u062a", "TRY" to "\u20ba", "TWD" to "$", "TZS" to "Tsh",
            "UAH" to "\u20b4", "USD" to "$", "UYU" to "\$U", "VEF" to "Bs.", "VND" to "\u20ab", "XOF" to "CFA",
            "ZAR" to "R"
        ).mapIndexed { index, (isoCode, symbol) -> EntityCurrency(index + 1, isoCode, symbol) }

        /** The three default projects of a subscription; the first one is selected. */
        fun getProjects(context: Context, fkSubscription: Int): List<EntityProject> {
            // If the project string is "Project", the names are "Project 1" to "Project 3", with
            // initial balances 5000, 10000 and 15000 in that order.
            val name = context.getString(R.string.project)
            return listOf(5000.0, 10000.0, 15000.0).mapIndexed { index, balance ->
                EntityProject("$name ${index + 1}", balance, if (index == 0) 1 else 0, fkSubscription)
            }
        }

        /** The default income ("+") and expense ("-") categories of a subscription. */
        fun getCategories(context: Context, fkSubscription: Int): List<EntityCategory> {
            // Each array entry becomes one category, and the income entries come before the
            // expense ones in the returned list.
            val incomes = context.resources.getStringArray(R.array.categories_income).map { EntityCategory(it, "+") }
            val expenses = context.resources.getStringArray(R.array.categories_expense).map { EntityCategory(it, "-") }
            // onEach sets fkSubscription on each category in place and returns the same list; this
            // step is needed because the two-argument constructor leaves the key at 0.
            return (incomes + expenses).onEach { it.fkSubscription = fkSubscription }
        }
    }
}
