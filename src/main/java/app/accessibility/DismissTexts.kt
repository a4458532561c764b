package app.accessibility

import androidx.annotation.StringRes

/** The texts of one activation screen (BaseActivationFragment, HeaderView): its title and the loading line. */
interface DismissTexts {
    @StringRes fun getTitle(): Int

    @StringRes fun getLoadingText(): Int
}
