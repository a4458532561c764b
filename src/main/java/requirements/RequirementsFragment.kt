/*
 * Shows the user one unmet requirement at a time from a list passed in the arguments, and reports
 * the outcome to the parent fragment manager as a result code. The builder stores the requirement
 * and scope names in the arguments bundle, and onViewCreated reads them back, putting
 * Authentication first whenever a scope is given. Each view model state is narrowed to that list.
 * While anything is outstanding, the first item is rendered with a button that starts its fix.
 * Once nothing remains, the fragment either posts OK or, with a scope, authenticates before
 * posting.
 */
package requirements

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import app.authentication.Authenticator
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import di.core.Component
import di.core.KeyTag
import app.network2.FlowType
import java.util.concurrent.TimeUnit
import livedata.toLiveData
import resources.R

class RequirementsFragment : Fragment() {
    /**
     * Requirements are appended in call order and duplicates are kept; a field left unset leaves
     * its key out of the bundle entirely.
     */
    class RequirementsFragmentBuilder {
        private var requirements: List<Requirement>? = null
        private var scope: FlowType? = null

        fun addRequirement(requirement: Requirement): RequirementsFragmentBuilder {
            requirements = (requirements ?: emptyList()) + requirement
            return this
        }

        fun setScope(scope: FlowType): RequirementsFragmentBuilder {
            this.scope = scope
            return this
        }

        fun build(): RequirementsFragment {
            val bundle = Bundle().apply {
                // Values are stored by enum name so that parseRequirements can rebuild them with
                // valueOf, which throws on a name that matches no constant.
                requirements?.let { putStringArray(EXTRA_REQUIREMENTS, it.map(Requirement::name).toTypedArray()) }
                scope?.let { putString(EXTRA_SCOPES, it.name) }
            }
            return RequirementsFragment().apply {
                arguments = bundle
            }
        }


    }

    companion object {
        /**
         * A caller listens on the parent fragment manager for RESULT_TAG and reads
         * RESULT_EXTRA_CODE, which holds RESULT_CODE_CANCEL or RESULT_CODE_OK.
         */
        const val RESULT_TAG = "RequirementsFragment:RESULT_TAG"
        const val RESULT_EXTRA_CODE = "RequirementsFragment:RESULT_EXTRA_CODE"
        const val RESULT_CODE_CANCEL = 0
        const val RESULT_CODE_OK = 1

        private const val EXTRA_REQUIREMENTS = "RequirementsFragment:EXTRA_REQUIREMENTS"
        private const val EXTRA_SCOPES = "RequirementsFragment:EXTRA_SCOPES"
    }

    /**
     * Both dependencies are resolved from the DI container on first access, not when the fragment
     * is constructed.
     */
    private val viewModel: RequirementsViewModel by lazy {
        Component.INSTANCE.resolve(KeyTag(RequirementsViewModel::class.java), null)
    }

    private val authenticator: Authenticator by lazy {
        Component.INSTANCE.resolve(KeyTag(Authenticator::class.java), null)
    }

    /**
     * Each value is the negation of the granted flag returned by the permission launcher, so true
     * means the last request for that permission came back denied.
     */
    private val permissionResults = mutableMapOf<String, Boolean>()
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var image: ImageView
    private lateinit var button: Button
    private lateinit var video: VideoView
    private lateinit var background: ImageView
    private lateinit var toolbar: Toolbar
    /**
     * Holds the requirement currently on screen, so that a new state which still contains it does
     * not redraw the page.
     */
    private var currentRequirement: Requirement? = null

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { updatePermissionResults(it) }

    /**
     * parentFragmentManager throws when the fragment is not attached; this getter turns that into
     * null, so setResultCode then posts nothing.
     */
    private val parentManager: FragmentManager?
        get() = try {
            parentFragmentManager
        } catch (e: Exception) {
            null
        }

    /**
     * When present, this scope forces Authentication into the list and triggers an authenticator
     * run once every requirement is met.
     */
    private val scopeArgument: FlowType?
        get() = arguments?.getString(EXTRA_SCOPES)?.let(FlowType::valueOf)

    private fun parseRequirements(): List<Requirement>? =
        arguments?.getStringArray(EXTRA_REQUIREMENTS)?.map(Requirement::valueOf)

    private fun requestBluetoothEnable() {
        startActivity(Intent(ACTION_REQUEST_ENABLE))
    }

    private fun openLocationSettings() {
        startActivity(Intent(ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun requestLocationPermission() {
        // After a denied request this opens the app's system settings page instead of asking
        // again; on the first attempt no entry exists, so it launches the permission prompt.
        if (permissionResults[ACCESS_FINE_LOCATION] == true) {
            val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", requireContext().packageName, null)
            }
            startActivity(intent)
        } else {
            permissionLauncher.launch(arrayOf(ACCESS_FINE_LOCATION))
        }
    }

    private fun updatePermissionResults(map: Map<String, Boolean>) = map.forEach {
        permissionResults[it.key] = !it.value
    }

    private fun showRequirement(requirements: List<Requirement>) {
        // Keeps the current page even when it is no longer first. For example, while
        // BluetoothEnabled is shown, a state of [LocationEnabled, BluetoothEnabled] changes
        // nothing. first() needs a non-empty list, and resolveState turns an empty one into
        // Satisfied.
        if (currentRequirement != null && currentRequirement in requirements) return

        val requirement = requirements.first()
        currentRequirement = requirement

        val buttonText = when (requirement) {
            Requirement.Authentication -> R.string.dismiss_bank_login
            Requirement.BluetoothEnabled -> android.R.string.ok
            Requirement.LocationEnabled -> android.R.string.ok
            Requirement.FineLocationPermission -> android.R.string.ok
        }

        val imageRes: Int? = when (requirement) {
            Requirement.Authentication -> null
            Requirement.BluetoothEnabled -> R.drawable.dismiss_tapandgoimg
            Requirement.LocationEnabled -> R.drawable.dismiss_taptopayimg
            Requirement.FineLocationPermission -> R.drawable.dismiss_taptopayimg
        }

        val title = when (requirement) {
            Requirement.Authentication -> R.string.dismiss_login_title
            Requirement.BluetoothEnabled -> R.string.dismiss_tapandgo_title
            Requirement.LocationEnabled -> R.string.dismiss_taptopay_title
            Requirement.FineLocationPermission -> R.string.dismiss_taptopay_title
        }

        val description = when (requirement) {
            Requirement.Authentication -> R.string.dismiss_login_description
            Requirement.BluetoothEnabled -> R.string.dismiss_tapandgo_description
            Requirement.LocationEnabled -> R.string.dismiss_taptopay_description
            Requirement.FineLocationPermission -> R.string.dismiss_taptopay_description
        }

        // The looping video plays only behind the login page; every other requirement shows the
        // static background instead.
        if (requirement == Requirement.Authentication) {
            video.visibility = VISIBLE
            background.visibility = INVISIBLE
        } else {
            video.visibility = INVISIBLE
            background.visibility = VISIBLE
        }

        imageRes?.let {
            image.visibility = VISIBLE
            image.setImageResource(it)
        } ?: run { image.visibility = INVISIBLE }

        this.title.setText(title)
        this.description.setText(description)
        this.button.setText(buttonText)
        // The listener is replaced on each redraw so that the button always acts on the
        // requirement being shown.
        this.button.setOnClickListener {
            handleAction(requirement)
        }
    }

    private fun handleAction(requirement: Requirement) = when (requirement) {
        Requirement.Authentication -> showAuthenticator()
        Requirement.FineLocationPermission -> requestLocationPermission()
        Requirement.LocationEnabled -> openLocationSettings()
        Requirement.BluetoothEnabled -> requestBluetoothEnable()
    }

    private fun setResultCode(code: Int) {
        val result = Bundle().apply {
            putInt(RESULT_EXTRA_CODE, code)
        }

        parentManager?.setFragmentResult(RESULT_TAG, result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Entry waits up to one second for the first Unsatisfied state, which starts the
        // transition itself; after that the timeout releases it.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Playback is tied to the view, so it stops here rather than in onDestroy.
        video.stopPlayback()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(R.id.requirements_title)
        description = view.findViewById(R.id.requirements_body)
        image = view.findViewById(R.id.requirements_image)
        button = view.findViewById(R.id.requirements_button)
        video = view.findViewById(R.id.requirements_video)
        background = view.findViewById(R.id.requirements_background)
        toolbar = view.findViewById(R.id.toolbar)

        // Navigating back only posts CANCEL; closing the fragment is left to whoever listens for
        // the result.
        toolbar.setNavigationOnClickListener {
            setResultCode(RESULT_CODE_CANCEL)
        }

        // Plays the raw login clip in a loop; setZOrderOnTop places the video surface above the
        // window.
        video.setVideoURI(Uri.parse("android.resource://${requireContext().packageName}/${R.raw.login}"))
        video.setZOrderOnTop(true)
        video.setOnPreparedListener { mp ->
            mp.isLooping = true
            mp.start()
        }

        val scope = scopeArgument
        // Missing arguments give an empty list. Without a scope, every state then narrows to
        // Satisfied and OK is posted at once.
        val requirements = parseRequirements()?.toMutableList() ?: mutableListOf<Requirement>()
        // Authentication is inserted at index 0, so a scoped screen shows it before any device
        // requirement.
        if (scope != null && Requirement.Authentication !in requirements) {
            requirements.add(0, Requirement.Authentication)
        }



        // Observing with viewLifecycleOwner stops updates once the view is destroyed; each
        // emission is narrowed to this screen's list before it is handled.
        viewModel.state.toLiveData().observe(
            viewLifecycleOwner,
            Observer<RequirementsViewModel.RequirementsState> { state ->
                val requirementsState = state.resolveState(requirements)
                if (requirementsState is RequirementsViewModel.RequirementsState.Unsatisfied) {
                    showRequirement(requirementsState.requirements)
                    startPostponedEnterTransition()
                } else {
                    // When the silent authenticate call reports false, control falls back to the
                    // interactive flow, which needs the activity.
                    if (scope != null) {
                        authenticator.authenticate(scope) {
                            if (it) {
                                setResultCode(RESULT_CODE_OK)
                            } else {
                                authenticate(scope)
                            }
                        }
                    } else {
                        setResultCode(RESULT_CODE_OK)
                    }
                }
            })
    }


    private fun showAuthenticator() {
        authenticator.show(requireActivity())
    }

    /**
     * Success posts OK and Failure posts CANCEL; any other result type posts nothing.
     */
    private fun authenticate(flowType: FlowType) {
        authenticator.authenticate(requireActivity(), flowType) { result ->
            (result as? Success)?.let { setResultCode(RESULT_CODE_OK) }
            (result as? Failure)?.let { setResultCode(RESULT_CODE_CANCEL) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is not attached to the container here; the fragment manager adds it itself.
        return inflater.inflate(R.layout.dismiss_fragment_requirements, container, false)
    }
}
