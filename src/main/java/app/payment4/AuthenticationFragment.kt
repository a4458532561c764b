/*
 * Shows one pending payment requirement at a time, such as a permission, an enabled setting or
 * authentication, with a title, description, image and action button. onViewCreated binds the
 * views, prepares the looping video and creates the RequirementRequestDispatcher. onRequirements
 * then fills the screen from each Requirements event, and the button hands the shown requirement
 * to that dispatcher. Permission results are forwarded to the same dispatcher, so it must exist
 * before they arrive. The enter transition waits for the first filled screen, or for one second at
 * most.
 */
package app.payment4

import app.textscale.FragmentUtils
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import payment.flow.PaymentContract
import card.reader.Requirement
import app.resources.AnimatorIds
import app.resources.DrawableIds2
import app.resources.LayoutIds2
import app.resources.StringIds2
import app.resources.ViewIds
import support.RequirementRequestDispatcher
import java.util.concurrent.TimeUnit

class AuthenticationFragment : BasePaymentFragment() {

    /**
     * Lets the class name itself serve as a no-argument factory of type () ->
     * AuthenticationFragment, so AuthenticationFragment can be passed where such a function is
     * expected.
     */
    companion object : () -> AuthenticationFragment {
        override fun invoke(): AuthenticationFragment = AuthenticationFragment()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The dispatcher is only assigned in onViewCreated, so results must not arrive before the
        // view exists.
        requirementRequestDispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Null until the first Requirements event, so that first event always fills the views.
     */
    private var currentScreenType: Requirement? = null

    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var image: ImageView
    private lateinit var button: Button
    private lateinit var video: VideoView
    private lateinit var background: ImageView

    private lateinit var requirementRequestDispatcher: RequirementRequestDispatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onRequirements releases the transition earlier, once the views carry real text.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The dispatcher is given the application context rather than the activity.
        requirementRequestDispatcher =
            RequirementRequestDispatcher(requireContext().applicationContext)

        title = view.findViewById(ViewIds.initialText1)
        description = view.findViewById(ViewIds.initialText2)
        image = view.findViewById(ViewIds.actionImage1)
        button = view.findViewById(ViewIds.actionButton1)
        video = view.findViewById(ViewIds.initialAnimation1)
        background = view.findViewById(ViewIds.actionImage2)

        // The android.resource URI is built from the package name and the raw resource id.
        video.setVideoURI(
            Uri.parse("android.resource://${requireContext().packageName}/${AnimatorIds.animatorId1}")
        )
        // Places the video's surface above the window so the other views do not hide it.
        video.setZOrderOnTop(true)
        video.setOnPreparedListener(LoopingPlayerListener)

        view.findViewById<View>(ViewIds.closeButton1).setOnClickListener {
            dispatchAction(PaymentContract.Action.Cancel)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops playback along with the view; the video field is reassigned in the next
        // onViewCreated.
        video.stopPlayback()
    }

    override fun onRequirements(event: PaymentContract.Event.Requirements) {
        // Keep the shown screen while its requirement is still pending
        if (currentScreenType == null || !event.requirements.contains(currentScreenType)) {
            // An empty list makes first() throw. For example, with BluetoothEnabled shown,
            // [BluetoothEnabled, Authentication] leaves the screen as it is, while
            // [Authentication] switches it to Authentication.
            val requirement: Requirement = event.requirements.first()
            currentScreenType = requirement

            // Only Authentication has its own button label; every other requirement shows the
            // platform's OK.
            val actionText = when (requirement) {
                Requirement.Authentication -> StringIds2.signatureFileAction
                else -> android.R.string.ok
            }
            // These when expressions have no else, so they must list every Requirement value, and
            // a new value will not compile here until it is mapped. Authentication gets no image
            // because the video takes its place.
            val actionImage: Int? = when (requirement) {
                Requirement.FineLocationPermission -> DrawableIds2.signatureImage
                Requirement.LocationEnabled -> DrawableIds2.signatureImage
                Requirement.BluetoothEnabled -> DrawableIds2.pinImage
                Requirement.BluetoothPermission -> DrawableIds2.pinImage
                Requirement.Authentication -> null
            }
            val titleText = when (requirement) {
                Requirement.FineLocationPermission -> StringIds2.signatureTitle
                Requirement.LocationEnabled -> StringIds2.signatureTitle
                Requirement.BluetoothEnabled -> StringIds2.pinSdkTitle
                Requirement.BluetoothPermission -> StringIds2.pinOnPhoneTitle
                Requirement.Authentication -> StringIds2.authenticationTitle
            }

            val descriptionText = when (requirement) {
                Requirement.FineLocationPermission -> StringIds2.signatureDescription
                Requirement.LocationEnabled -> StringIds2.signatureDescription
                Requirement.BluetoothEnabled -> StringIds2.pinSdkDescription
                Requirement.BluetoothPermission -> StringIds2.pinOnPhoneDescription
                Requirement.Authentication -> StringIds2.authenticationDescription
            }

            // Both views use INVISIBLE rather than GONE, so they keep their layout space and
            // switching screens does not shift the other views.
            if (requirement == Requirement.Authentication) {
                video.visibility = View.VISIBLE
                background.visibility = View.INVISIBLE
            } else {
                video.visibility = View.INVISIBLE
                background.visibility = View.VISIBLE
            }

            if (actionImage != null) {
                image.visibility = View.VISIBLE
                image.setImageResource(actionImage)
            } else {
                image.visibility = View.INVISIBLE
            }

            // The safe cast skips the screen-reader announcement if the accessibility service is
            // unavailable.
            title.setText(titleText)
            (requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)?.let { accessibilityManager ->
                FragmentUtils.announce(accessibilityManager, getString(titleText))
            }

            description.setText(descriptionText)
            button.setText(actionText)
            // Captures the requirement of this screen, so a click requests it; the listener is
            // replaced whenever the screen switches.
            button.setOnClickListener {
                requirementRequestDispatcher.request(this, requirement)
            }

            // This is only reached when the screen changes, so the postponed transition starts
            // with the first filled screen.
            startPostponedEnterTransition()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds2.fragmentAuthentication, container, false)
    }

    /**
     * One stateless listener for every prepare: it turns on looping and starts the video once the
     * player is ready.
     */
    object LoopingPlayerListener : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mediaPlayer: MediaPlayer) {
            mediaPlayer.isLooping = true
            mediaPlayer.start()
        }
    }
}
