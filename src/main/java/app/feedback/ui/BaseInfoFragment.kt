/*
 * Builds a static information screen from the GetRequest returned by getInfoContent: a toolbar
 * title, a subtitle, three numbered items, an optional description and a footer with tappable
 * links. Subclasses decide the content and, through createLinkIntent, what each link opens. All of
 * this is set up once in onViewCreated. The toolbar's navigation icon passes control to the
 * activity's back handling.
 */
package app.feedback.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.accessibility.LinkTextBuilder
import app.accessibility.LinkType
import app.feedback.R
import app.textscale.FontScale
import com.zalsavel.android.qrc.ui.view.HtmlClickableTextViewCompat

abstract class BaseInfoFragment : Fragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var infoTitle: TextView
    private lateinit var infoItemOne: TextView
    private lateinit var infoItemTwo: TextView
    private lateinit var infoItemThree: TextView
    private lateinit var infoDescription: TextView
    private lateinit var infoFooter: HtmlClickableTextViewCompat
    private lateinit var infoContainerOne: View
    private lateinit var infoContainerTwo: View
    private lateinit var infoContainerThree: View

    /**
     * getInfoContent is called again for each field read in onViewCreated, rather than being
     * called once and stored.
     */
    abstract fun getInfoContent(): GetRequest
    abstract fun createLinkIntent(linkType: LinkType): Intent?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.nyp_fragment_get_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getInfoContent().getTitle()
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        
        infoTitle = view.findViewById(R.id.get_info_title)
        infoTitle.text = getInfoContent().getSubTitle()
        
        infoContainerOne = view.findViewById(R.id.info_one_container)
        infoItemOne = view.findViewById(R.id.info_one)
        infoItemOne.text = getInfoContent().getItemOne()
        // The container carries the spoken text with its list position, so an item "Scan the code"
        // is announced as "1. Scan the code". The inner TextView shows only the plain item text.
        infoContainerOne.contentDescription = "1. ${getInfoContent().getItemOne()}"
        
        infoContainerTwo = view.findViewById(R.id.info_two_container)
        infoItemTwo = view.findViewById(R.id.info_two)
        infoItemTwo.text = getInfoContent().getItemTwo()
        infoContainerTwo.contentDescription = "2. ${getInfoContent().getItemTwo()}"
        
        infoContainerThree = view.findViewById(R.id.info_three_container)
        infoItemThree = view.findViewById(R.id.info_three)
        infoItemThree.text = getInfoContent().getItemThree()
        infoContainerThree.contentDescription = "3. ${getInfoContent().getItemThree()}"
        
        infoDescription = view.findViewById(R.id.get_info_description)
        // A null description hides the view with GONE, so it takes up no space; otherwise its text
        // is set and it stays visible.
        getInfoContent().getDescription()?.let { infoDescription.text = it } ?: run { infoDescription.visibility = View.GONE }
        
        // The footer text is turned into a spannable whose link spans use the
        // nyp_info_link_text_color color.
        val linkBuilder = LinkTextBuilder(
            text = getInfoContent().getFooter(),
            linkColor = ContextCompat.getColor(requireContext(), R.color.nyp_info_link_text_color),
        )
        // Every LinkType is registered under its url. When a link is tapped, the subclass builds
        // the intent, and a null intent means the tap starts nothing.
        LinkType.values().forEach { link ->
            linkBuilder.addLink(link.url) {
                createLinkIntent(link)?.let { startActivity(it) }
            }
        }
        
        val summary = linkBuilder.buildSpannable()
        infoFooter = view.findViewById(R.id.get_info_info)
        infoFooter.setTextAppearance(R.style.NextInfoTextStyle)
        infoFooter.setSpannableHtml(summary)
        
        // With a large font scale, the three list separators get a transparent background. This
        // hides their lines but keeps their space in the layout.
        if (FontScale.isLargeFontScale(requireContext())) {
            val transparent = ContextCompat.getColor(requireContext(), android.R.color.transparent)
            view.findViewById<TextView>(R.id.list_separator_one).setBackgroundColor(transparent)
            view.findViewById<TextView>(R.id.list_separator_two).setBackgroundColor(transparent)
            view.findViewById<TextView>(R.id.list_separator_three).setBackgroundColor(transparent)
        }
    }
}
