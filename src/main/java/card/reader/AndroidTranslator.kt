/*
 * Resolves localized strings by resource id or key, choosing an Android context per category:
 * Account strings use a context rebuilt with the account's locale whenever the account flow
 * changes, and the other categories use the application context. Any '%@' placeholders are then
 * filled with the arguments in order.
 */
package card.reader

import android.content.Context
import android.content.res.Configuration
import app.auth3.Account
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.StateFlow
import app.state2.StateListener
import card.reader.PaymentRequestFactory.ResourceCategory

class AndroidTranslator(context: Context,
                        flow: StateFlow<Account?>,
                        private val keyToResId: Map<String, Int>,
                        scheduler: Scheduler) : PaymentRequestFactory {
    // can't just read configuration once when creating
    // the library as locale might be changed later

    // Context localized for the current account; falls back to the application context
    private var override: Context? = null

    private val appContext: Context = context.applicationContext

    /**
     * Runs on each account change. A null account resets override to the application context;
     * otherwise a new context is created whose configuration carries the account's locale.
     */
    private val localeCallback = object : StateListener<Account?> {
        override fun onChanged(t: Account?) {
            val newContext = if (t == null) {
                appContext
            } else {

                // Account resources follow the account's locale
                val newConfig = Configuration(appContext.resources.configuration)
                newConfig.setLocale(t.userInfo.locale)
                appContext.createConfigurationContext(newConfig)
            }
            override = newContext
        }
    }

    init {
        // Until the listener has run on the scheduler, override stays null and Account lookups
        // fall back to appContext.
        flow.addListener(localeCallback, scheduler)
    }

    override fun getString(category: ResourceCategory, resId: Int, vararg args: Any): String {
        val context = when (category) {
            ResourceCategory.Account -> override ?: appContext
            ResourceCategory.UserSession, ResourceCategory.Device -> appContext
        }

        val resString = context.getString(resId)
        val string = when (category) {
            ResourceCategory.Account -> replaceEllipsis(resString)
            ResourceCategory.UserSession, ResourceCategory.Device -> resString
        }

        if (args.isNotEmpty()) {
            // The limit caps the pieces at one more than the argument count. 'A %@ B %@ C' with
            // one argument splits into 'A ' and ' B %@ C', giving 'A 1 B %@ C'. Arguments beyond
            // the number of placeholders are ignored.
            val split = string.split("%@", limit = args.size + 1)
            // every part but the last one is followed by an argument
            val listBuilder = split.asSequence().take(split.lastIndex)
            val iterator = listBuilder.iterator()
            val iArgs = args.iterator()
            val builder = StringBuilder()
            while (iterator.hasNext()) {
                builder.append(iterator.next())
                if (iArgs.hasNext()) {
                    builder.append(iArgs.next().toString())
                }
            }
            return builder.append(split.last()).toString()
        } else {
            return string
        }
    }

    override fun getStringByKey(category: ResourceCategory, key: String, vararg args: Any): String {
        val resId = keyToResId[key]

        if (resId == null) {
            // An unknown key is logged and returned as the display text itself, and args are
            // ignored.
            Logger2.create("Translations").log("Unknown translation key $key")
            return key
        } else {
            return getString(category, resId, *args)
        }
    }

    private fun replaceEllipsis(string: String): String {
        return string.replace("…", "...")
    }
}
