/*
 * Screen that shows details for one card reader, driven by the ReaderInfo UI state of a
 * PaymentViewModel shared with its activity. Once the view exists it wires the toolbar and the
 * list, then observes the view model state. Each ReaderInfo emission rebuilds the whole row list
 * for ReaderInfoAdapter, sets the toolbar title and releases the postponed enter transition.
 * Tapping a reader's action button opens a confirmation dialog to forget that reader, whose
 * handlers dispatch actions through the view model and the PaymentsHub helpers. The open dialog,
 * and the lazily built loading animation if it was ever created, are torn down with the view.
 */
package app.reader3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import card.reader.DatecsVersion
import livedata.toLiveData
import app.payments.PaymentsHub
import app.readers.ReaderScreen
import app.readers.actions.ReaderSelected
import app.resources.ColorIds
import app.resources.DrawableIds2
import app.resources.LayoutIds2
import app.resources.StringIds2
import app.resources.ThemeIds
import app.resources.ViewIds
import spacing.SpacingResolver
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.readers.UpdateState
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class ReaderInfoFragment : Fragment() {
  /**
   * Scoped to the activity, so this fragment reads the same state as other fragments of that
   * activity.
   */
  private val viewModel: PaymentViewModel by viewModels({ requireActivity() })

  // Reports the first shown reader once, then clears itself.
  private var onReaderSelected: ((CardReaderState) -> Unit)? = {
    PaymentsHub.instance.component.actions.dispatch(ReaderSelected(it))
    onReaderSelected = null
  }
  private val onForgetDialogShown = PairReaderHandler
  private val onRetry = RefreshReaderHandler
  /**
   * Kept so that onDestroyView can dismiss a dialog that is still open when the view goes away.
   */
  private var dialog: AlertDialog? = null
  private lateinit var adapter: ReaderInfoAdapter
  /**
   * Created and started only on the first read of value; onDestroyView checks isInitialized so it
   * never builds the drawable just to stop it.
   */
  private val loadingDrawable: Lazy<AnimatedVectorDrawableCompat?> = lazy {
    AnimatedVectorDrawableCompat.create(
      requireContext(),
      DrawableIds2.reader_loading
    )?.apply {
      start()
    }
  }
  private lateinit var toolbar: Toolbar
  private lateinit var recyclerView: RecyclerView

  companion object {
    fun newInstance(): Fragment {
      return ReaderInfoFragment()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(LayoutIds2.fragment_reader_info, container, false)

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    // Holds the enter transition until showReaderInfo posts its start, or for at most one second
    // if no ReaderInfo state arrives.
    postponeEnterTransition(1, TimeUnit.SECONDS)

    toolbar = view.findViewById(ViewIds.toolbar)
    toolbar.setNavigationOnClickListener {
      activity?.onBackPressed()
    }
    recyclerView = view.findViewById(ViewIds.reader_info_list)
    // Action-button taps on header rows open the forget-reader dialog for that row's reader.
    adapter = ReaderInfoAdapter(layoutInflater, ::onForgetReader)
    recyclerView.layoutManager =
      LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    recyclerView.adapter = adapter

    // Observed with the view lifecycle, so updates stop after onDestroyView and a recreated view
    // registers again.
    viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
  }

  override fun onDestroyView() {
    super.onDestroyView()

    if (loadingDrawable.isInitialized()) {
      loadingDrawable.value?.stop()
    }

    // Keeps a shown dialog from staying up after its fragment view is destroyed.
    dialog?.dismiss()
  }

  /**
   * Builds, shows and remembers a confirmation dialog; the message's "%@" placeholder is replaced
   * with the reader's name.
   */
  private fun onForgetReader(readerSummary: CardReaderState) {
    AlertDialog.Builder(
      requireActivity(),
      ThemeIds.reader_dialog
    )
      .setTitle(getString(StringIds2.reader_forget_title))
      .setMessage(
        getString(StringIds2.reader_forget_message)
          .replace("%@", readerSummary.reader.name, false)
      )
      .setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
        viewModel.dispatch(ReaderScreen.ReadersAction.ForgetReader)
        // On confirm, the forget action goes to the view model, the dialog closes, and then a
        // RefreshReader action is dispatched for the same reader state.
        dialog.dismiss()
        onRetry(readerSummary)
      }
      .setNegativeButton(getString(android.R.string.cancel), DismissClickListener)
      .create()
      .apply {
        show()
        onForgetDialogShown(readerSummary)
      }
      .apply { dialog = this }
  }

  /**
   * Every other UI state is ignored, which leaves the last rendered rows in place.
   */
  private val stateObserver = Observer<ReaderScreen.UiState> {
    when (it) {
      is ReaderScreen.UiState.ReaderInfo -> showReaderInfo(it)
      else -> Unit
    }
  }

  /**
   * Builds the full row list from scratch: at most one header row, then four detail rows, plus a
   * fifth when a bootloader version exists.
   */
  private fun showReaderInfo(state: ReaderScreen.UiState.ReaderInfo) {
    val infoItems = mutableListOf<ReaderInfoAdapter.ItemType>().apply {
      val readerSummary = state.summary
      // Built-in readers get no action button, so they cannot be forgotten from this screen.
      val clickable = !readerSummary.reader.features.isBuiltIn
      // Supplies the reader image for the header and the model-name resource for the model row.
      val resolvedSpacing = SpacingResolver.resolve(readerSummary.reader.model, readerSummary.reader.hardwareVariant)
      val name = (
        when (readerSummary.reader.model) {
        // One model uses a fixed string name. Every other name is the resource prefix, a space and
        // the reader name, with the fixed prefix string removed from its start and then from
        // anywhere else.
        DatecsVersion.DatecsTouchV1 -> getString(StringIds2.reader_name_datecs_touch_v1)
        else -> (getString(StringIds2.reader_name_prefix) + " " + state.summary.reader.name)
          .removePrefix("Examplepay ")
          .replace("Examplepay ", "", false)
      }
        )

      // Only connected readers carry an update state; any other reader state gets a plain header
      // without a hint.
      if (readerSummary is CardReaderState.Connected) {
        // Checking adds no header row, so the list starts with the detail rows. Installing passes
        // -1 and no message resource, giving an indeterminate bar with the message line hidden.
        when (val updateState = readerSummary.updateState) {
          is UpdateState.Checking -> Unit
          is UpdateState.Available -> add(
            ReaderInfoAdapter.ItemType.InfoPresentation(
              resolvedSpacing.readerImage,
              name,
              clickable,
              readerSummary,
              true
            )
          )
          is UpdateState.Downloading -> getString(StringIds2.reader_update_percent)
            .replace("%@", ceil(updateState.progress).toInt().toString() + "%", false)
            .let {
              // Progress is rounded up: 42.1 becomes 43 and is shown as "43%" in the text and as
              // the bar value.
              ReaderInfoAdapter.ItemType.Updating(
                ceil(updateState.progress).toInt(),
                it,
                ColorIds.reader_update_progress,
                resolvedSpacing.readerImage,
                StringIds2.reader_update_message,
                name,
                clickable,
                readerSummary
              )
            }.let { add(it) }
          is UpdateState.Pending -> getString(StringIds2.reader_update_percent)
            .replace("%@", "0%", false)
            .let {
              // Pending shows "0%" with its own tint color, so the bar is determinate but empty.
              ReaderInfoAdapter.ItemType.Updating(
                0,
                it,
                ColorIds.reader_update_pending,
                resolvedSpacing.readerImage,
                StringIds2.reader_update_message,
                name,
                clickable,
                readerSummary
              )
            }.let { add(it) }
          is UpdateState.Installing -> ReaderInfoAdapter.ItemType.Updating(
            -1,
            getString(StringIds2.reader_update_installing),
            ColorIds.reader_update_progress,
            resolvedSpacing.readerImage,
            null,
            name,
            clickable,
            readerSummary
          ).let { add(it) }
        }
      } else {
        add(
          ReaderInfoAdapter.ItemType.InfoPresentation(
            resolvedSpacing.readerImage,
            name,
            clickable,
            readerSummary,
            false
          )
        )
      }

      // modelName is resolved as a string resource to give the model name.
      add(
        ReaderInfoAdapter.ItemType.DetailText(
          StringIds2.reader_info_model,
          getString(resolvedSpacing.modelName)
        )
      )
      add(ReaderInfoAdapter.ItemType.DetailText(StringIds2.reader_info_serial_number, readerSummary.reader.serialNumber))
      add(ReaderInfoAdapter.ItemType.DetailText(StringIds2.reader_info_software_version, readerSummary.reader.versionInfo.softwareVersion))
      add(ReaderInfoAdapter.ItemType.DetailText(StringIds2.reader_info_hardware_version, readerSummary.reader.versionInfo.hardwareVersion))
      // The bootloader row appears only when that version is known.
      readerSummary.reader.versionInfo.bootloaderVersion?.let {
        add(ReaderInfoAdapter.ItemType.DetailText(StringIds2.reader_info_bootloader_version, it))
      }
    }

    adapter.setItems(infoItems)
    // Only a leading prefix is stripped here, so the title can differ from the header row name,
    // which also adds the resource prefix.
    toolbar.title = state.summary.reader.name.removePrefix("Examplepay ")
    // Copies the title so accessibility services announce the same text.
    toolbar.contentDescription = toolbar.title.toString()

    // Posting defers the start until after the current main-thread work, once setItems has queued
    // the new rows.
    recyclerView.post {
      startPostponedEnterTransition()
    }

    // Fires ReaderSelected only for the first ReaderInfo state, because the callback clears
    // itself.
    onReaderSelected?.invoke(state.summary)
  }
}
