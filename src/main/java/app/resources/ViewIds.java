/*
 * Collects view id constants in one class: first a large block of literal ints named by letter and
 * suffix, then named fields that each copy an id from the payments R class. The literal fields are
 * compile-time constants, so Java copies their values into each class that reads them. A changed
 * literal therefore reaches those classes only when they are recompiled. The class holds only
 * static values and computes nothing.
 */
package app.resources;

import app.payments.R;

public final class ViewIds {
    /**
     * Capital-letter groups: viewIdA has the bare name plus suffixes 0, 1 and 2, while each letter
     * from B to Z has the bare name plus suffixes 0 and 1.
     */
    public static final int viewIdA = 2131428096;

    public static final int viewIdA0 = 2131428173;

    public static final int viewIdA1 = 2131428272;

    public static final int viewIdA2 = 2131428654;


    public static final int viewIdB = 2131428099;

    public static final int viewIdB0 = 2131428174;

    public static final int viewIdB1 = 2131428273;


    public static final int viewIdC = 2131428100;

    public static final int viewIdC0 = 2131428175;

    public static final int viewIdC1 = 2131428274;


    public static final int viewIdD = 2131428101;

    public static final int viewIdD0 = 2131428188;

    public static final int viewIdD1 = 2131428275;


    public static final int viewIdE = 2131428104;

    public static final int viewIdE0 = 2131428189;

    public static final int viewIdE1 = 2131428276;


    public static final int viewIdF = 2131428105;

    public static final int viewIdF0 = 2131428190;

    public static final int viewIdF1 = 2131428277;


    public static final int viewIdG = 2131428106;

    public static final int viewIdG0 = 2131428192;

    public static final int viewIdG1 = 2131428278;


    public static final int viewIdH = 2131428107;

    public static final int viewIdH0 = 2131428197;

    public static final int viewIdH1 = 2131428281;


    public static final int viewIdI = 2131428109;

    public static final int viewIdI0 = 2131428198;

    public static final int viewIdI1 = 2131428283;


    public static final int viewIdJ = 2131428117;

    public static final int viewIdJ0 = 2131428202;

    public static final int viewIdJ1 = 2131428284;


    public static final int viewIdK = 2131428123;

    public static final int viewIdK0 = 2131428205;

    public static final int viewIdK1 = 2131428285;


    public static final int viewIdL = 2131428124;

    public static final int viewIdL0 = 2131428206;

    public static final int viewIdL1 = 2131428286;


    public static final int viewIdM = 2131428125;

    public static final int viewIdM0 = 2131428207;

    public static final int viewIdM1 = 2131428291;


    public static final int viewIdN = 2131428126;

    public static final int viewIdN0 = 2131428209;

    public static final int viewIdN1 = 2131428292;


    public static final int viewIdO = 2131428127;

    public static final int viewIdO0 = 2131428210;

    public static final int viewIdO1 = 2131428294;


    public static final int viewIdP = 2131428128;

    public static final int viewIdP0 = 2131428211;

    public static final int viewIdP1 = 2131428295;


    public static final int viewIdQ = 2131428131;

    public static final int viewIdQ0 = 2131428212;

    public static final int viewIdQ1 = 2131428296;


    public static final int viewIdR = 2131428132;

    public static final int viewIdR0 = 2131428213;

    public static final int viewIdR1 = 2131428297;


    public static final int viewIdS = 2131428134;

    public static final int viewIdS0 = 2131428214;

    public static final int viewIdS1 = 2131428298;


    public static final int viewIdT = 2131428135;

    public static final int viewIdT0 = 2131428216;

    public static final int viewIdT1 = 2131428299;


    public static final int viewIdU = 2131428136;

    public static final int viewIdU0 = 2131428217;

    public static final int viewIdU1 = 2131428300;


    public static final int viewIdV = 2131428137;

    public static final int viewIdV0 = 2131428220;

    public static final int viewIdV1 = 2131428301;


    public static final int viewIdW = 2131428138;

    public static final int viewIdW0 = 2131428223;

    public static final int viewIdW1 = 2131428303;


    public static final int viewIdX = 2131428139;

    public static final int viewIdX0 = 2131428224;

    public static final int viewIdX1 = 2131428304;


    public static final int viewIdY = 2131428141;

    public static final int viewIdY0 = 2131428226;

    public static final int viewIdY1 = 2131428305;


    public static final int viewIdZ = 2131428142;

    public static final int viewIdZ0 = 2131428228;

    public static final int viewIdZ1 = 2131428306;

    /**
     * Small-letter groups run from viewIdSmallA to viewIdSmallZ, and each letter has four fields:
     * the bare name and suffixes 0, 1 and 2.
     */
    public static final int viewIdSmallA = 2131427485;

    public static final int viewIdSmallA0 = 2131428143;

    public static final int viewIdSmallA1 = 2131428234;

    public static final int viewIdSmallA2 = 2131428310;


    public static final int viewIdSmallB = 2131427486;

    public static final int viewIdSmallB0 = 2131428144;

    public static final int viewIdSmallB1 = 2131428235;

    public static final int viewIdSmallB2 = 2131428311;


    public static final int viewIdSmallC = 2131427489;

    public static final int viewIdSmallC0 = 2131428145;

    public static final int viewIdSmallC1 = 2131428236;

    public static final int viewIdSmallC2 = 2131428312;


    public static final int viewIdSmallD = 2131427490;

    public static final int viewIdSmallD0 = 2131428146;

    public static final int viewIdSmallD1 = 2131428237;

    public static final int viewIdSmallD2 = 2131428313;


    public static final int viewIdSmallE = 2131427511;

    public static final int viewIdSmallE0 = 2131428147;

    public static final int viewIdSmallE1 = 2131428238;

    public static final int viewIdSmallE2 = 2131428314;


    public static final int viewIdSmallF = 2131427512;

    public static final int viewIdSmallF0 = 2131428148;

    public static final int viewIdSmallF1 = 2131428239;

    public static final int viewIdSmallF2 = 2131428316;


    public static final int viewIdSmallG = 2131427579;

    public static final int viewIdSmallG0 = 2131428149;

    public static final int viewIdSmallG1 = 2131428240;

    public static final int viewIdSmallG2 = 2131428318;


    public static final int viewIdSmallH = 2131427613;

    public static final int viewIdSmallH0 = 2131428150;

    public static final int viewIdSmallH1 = 2131428241;

    public static final int viewIdSmallH2 = 2131428337;


    public static final int viewIdSmallI = 2131427617;

    public static final int viewIdSmallI0 = 2131428151;

    public static final int viewIdSmallI1 = 2131428242;

    public static final int viewIdSmallI2 = 2131428392;


    public static final int viewIdSmallJ = 2131427634;

    public static final int viewIdSmallJ0 = 2131428152;

    public static final int viewIdSmallJ1 = 2131428243;

    public static final int viewIdSmallJ2 = 2131428393;


    public static final int viewIdSmallK = 2131427673;

    public static final int viewIdSmallK0 = 2131428153;

    public static final int viewIdSmallK1 = 2131428245;

    public static final int viewIdSmallK2 = 2131428394;


    public static final int viewIdSmallL = 2131427896;

    public static final int viewIdSmallL0 = 2131428154;

    public static final int viewIdSmallL1 = 2131428246;

    public static final int viewIdSmallL2 = 2131428397;


    public static final int viewIdSmallM = 2131428078;

    public static final int viewIdSmallM0 = 2131428155;

    public static final int viewIdSmallM1 = 2131428247;

    public static final int viewIdSmallM2 = 2131428398;


    public static final int viewIdSmallN = 2131428081;

    public static final int viewIdSmallN0 = 2131428156;

    public static final int viewIdSmallN1 = 2131428250;

    public static final int viewIdSmallN2 = 2131428399;


    public static final int viewIdSmallO = 2131428083;

    public static final int viewIdSmallO0 = 2131428157;

    public static final int viewIdSmallO1 = 2131428251;

    public static final int viewIdSmallO2 = 2131428400;


    public static final int viewIdSmallP = 2131428084;

    public static final int viewIdSmallP0 = 2131428158;

    public static final int viewIdSmallP1 = 2131428257;

    public static final int viewIdSmallP2 = 2131428401;


    public static final int viewIdSmallQ = 2131428085;

    public static final int viewIdSmallQ0 = 2131428159;

    public static final int viewIdSmallQ1 = 2131428260;

    public static final int viewIdSmallQ2 = 2131428402;


    public static final int viewIdSmallR = 2131428086;

    public static final int viewIdSmallR0 = 2131428160;

    public static final int viewIdSmallR1 = 2131428261;

    public static final int viewIdSmallR2 = 2131428403;


    public static final int viewIdSmallS = 2131428087;

    public static final int viewIdSmallS0 = 2131428161;

    public static final int viewIdSmallS1 = 2131428262;

    public static final int viewIdSmallS2 = 2131428404;


    public static final int viewIdSmallT = 2131428088;

    public static final int viewIdSmallT0 = 2131428162;

    public static final int viewIdSmallT1 = 2131428263;

    public static final int viewIdSmallT2 = 2131428405;


    public static final int viewIdSmallU = 2131428089;

    public static final int viewIdSmallU0 = 2131428163;

    public static final int viewIdSmallU1 = 2131428264;

    public static final int viewIdSmallU2 = 2131428434;


    public static final int viewIdSmallV = 2131428090;

    public static final int viewIdSmallV0 = 2131428164;

    public static final int viewIdSmallV1 = 2131428265;

    public static final int viewIdSmallV2 = 2131428435;


    public static final int viewIdSmallW = 2131428091;

    public static final int viewIdSmallW0 = 2131428166;

    public static final int viewIdSmallW1 = 2131428268;

    public static final int viewIdSmallW2 = 2131428493;


    public static final int viewIdSmallX = 2131428092;

    public static final int viewIdSmallX0 = 2131428170;

    public static final int viewIdSmallX1 = 2131428269;

    public static final int viewIdSmallX2 = 2131428509;


    public static final int viewIdSmallY = 2131428093;

    public static final int viewIdSmallY0 = 2131428171;

    public static final int viewIdSmallY1 = 2131428270;

    public static final int viewIdSmallY2 = 2131428638;


    public static final int viewIdSmallZ = 2131428095;

    public static final int viewIdSmallZ0 = 2131428172;

    public static final int viewIdSmallZ1 = 2131428271;

    public static final int viewIdSmallZ2 = 2131428653;

    // Reader screens: views looked up by name.
    public static final int actionButton = app.payments.R.id.actionButton;
    /**
     * These fields write app.payments.R in full, while later ones use the imported R; both
     * spellings name the same class.
     */
    public static final int itemBadge = app.payments.R.id.itemBadge;
    public static final int itemIcon = app.payments.R.id.itemIcon;
    public static final int itemLabel = app.payments.R.id.itemLabel;
    public static final int itemTitle = app.payments.R.id.itemTitle;
    public static final int optionAccessory = app.payments.R.id.optionAccessory;
    public static final int optionIcon = app.payments.R.id.optionIcon;
    public static final int optionSubtitle = app.payments.R.id.optionSubtitle;
    public static final int optionTitle = app.payments.R.id.optionTitle;
    public static final int optionTrailingIcon = app.payments.R.id.optionTrailingIcon;
    public static final int reader_info_action = app.payments.R.id.reader_info_action;
    public static final int reader_info_badge = app.payments.R.id.reader_info_badge;
    public static final int reader_info_detail_item = app.payments.R.id.reader_info_detail_item;
    public static final int reader_info_hint = app.payments.R.id.reader_info_hint;
    public static final int reader_info_icon = app.payments.R.id.reader_info_icon;
    public static final int reader_info_title = app.payments.R.id.reader_info_title;
    public static final int reader_update_icon = app.payments.R.id.reader_update_icon;
    public static final int reader_update_message = app.payments.R.id.reader_update_message;
    public static final int reader_update_progress = app.payments.R.id.reader_update_progress;
    public static final int reader_update_subtitle = app.payments.R.id.reader_update_subtitle;
    public static final int tint_color_tag = app.payments.R.id.tint_color_tag;
    // View tags that the transitions keep a view's own values under
    public static final int ORIGINAL_SCALE_X = R.id.original_scale_x;

    /**
     * The short R here is the imported app.payments.R, the same class as the fully qualified
     * references above.
     */
    public static final int ORIGINAL_SCALE_Y = R.id.original_scale_y;

    public static final int originalTranslationY = R.id.original_translation_y;
    /**
     * From here through tippingTitle the short R form is used. Names with a digit suffix, such as
     * actionButton1 or closeButton2, read R fields separate from the unsuffixed actionButton and
     * closeButton.
     */
    public static final int actionButton1 = R.id.actionButton1;
    public static final int actionImage1 = R.id.actionImage1;
    public static final int actionImage2 = R.id.actionImage2;
    public static final int businessNameView1 = R.id.businessNameView1;
    public static final int cancelButton = R.id.cancelButton;
    public static final int clearButton1 = R.id.clearButton1;
    public static final int closeButton = R.id.closeButton;
    public static final int closeButton1 = R.id.closeButton1;
    public static final int closeButton2 = R.id.closeButton2;
    public static final int doneButton1 = R.id.doneButton1;
    public static final int iconView1 = R.id.iconView1;
    public static final int initialAnimation1 = R.id.initialAnimation1;
    public static final int initialText1 = R.id.initialText1;
    public static final int initialText2 = R.id.initialText2;
    public static final int loadingAction = R.id.loadingAction;
    public static final int loadingMessage = R.id.loadingMessage;
    public static final int loadingOverlay = R.id.loadingOverlay;
    public static final int loadingProgress = R.id.loadingProgress;
    public static final int loadingStatusImage = R.id.loadingStatusImage;
    public static final int loadingTitle = R.id.loadingTitle;
    public static final int moneyTextView1 = R.id.moneyTextView1;
    public static final int readerSettingsButton = R.id.readerSettingsButton;
    public static final int signatureView1 = R.id.signatureView1;
    public static final int smallText10 = R.id.smallText10;
    public static final int tippingAmount = R.id.tippingAmount;
    public static final int tippingBackground = R.id.tippingBackground;
    public static final int tippingDescription = R.id.tippingDescription;
    public static final int tippingErrorMessage = R.id.tippingErrorMessage;
    public static final int tippingErrorRoot = R.id.tippingErrorRoot;
    public static final int tippingErrorTitle = R.id.tippingErrorTitle;
    public static final int tippingOverlay = R.id.tippingOverlay;
    public static final int tippingProgress = R.id.tippingProgress;
    public static final int tippingReaderBackground = R.id.tippingReaderBackground;
    public static final int tippingReaderImage = R.id.tippingReaderImage;
    public static final int tippingReaderPreviousBackground = R.id.tippingReaderPreviousBackground;
    public static final int tippingRoot = R.id.tippingRoot;
    public static final int tippingTitle = R.id.tippingTitle;
    /**
     * The fully qualified app.payments.R form resumes from here to the end of the class; it reads
     * the same class as the short form.
     */
    public static final int animatedBackground = app.payments.R.id.animatedBackground;
    public static final int background = app.payments.R.id.background;
    public static final int button = app.payments.R.id.button;
    public static final int buyCardReader = app.payments.R.id.buyCardReader;
    public static final int codeText = app.payments.R.id.codeText;
    public static final int connectingGroup = app.payments.R.id.connectingGroup;
    public static final int contactSupport = app.payments.R.id.contactSupport;
    public static final int contentRoot = app.payments.R.id.contentRoot;
    public static final int continueButton = app.payments.R.id.continueButton;
    public static final int description = app.payments.R.id.description;
    public static final int descriptionText = app.payments.R.id.descriptionText;
    public static final int dimBackground = app.payments.R.id.dimBackground;
    public static final int doneButton = app.payments.R.id.doneButton;
    public static final int finalizingGroup = app.payments.R.id.finalizingGroup;
    public static final int image = app.payments.R.id.image;
    public static final int powerOnAnimSide = app.payments.R.id.powerOnAnimSide;
    public static final int powerOnAnimTop = app.payments.R.id.powerOnAnimTop;
    public static final int readerConfirmImage = app.payments.R.id.readerConfirmImage;
    public static final int readerImage = app.payments.R.id.readerImage;
    public static final int readerImageBluetoothIcon = app.payments.R.id.readerImageBluetoothIcon;
    public static final int readerImageOverlay = app.payments.R.id.readerImageOverlay;
    public static final int readerList = app.payments.R.id.readerList;
    public static final int readerOverlayImage = app.payments.R.id.readerOverlayImage;
    public static final int reader_info_list = app.payments.R.id.reader_info_list;
    public static final int recyclerView = app.payments.R.id.recyclerView;
    public static final int sceneButton = app.payments.R.id.sceneButton;
    public static final int sceneContainer = app.payments.R.id.sceneContainer;
    public static final int sceneMessage = app.payments.R.id.sceneMessage;
    public static final int statusImage = app.payments.R.id.statusImage;
    public static final int statusTitle = app.payments.R.id.statusTitle;
    public static final int stopAdvertiseGroup = app.payments.R.id.stopAdvertiseGroup;
    public static final int title = app.payments.R.id.title;
    public static final int toolbar = app.payments.R.id.toolbar;
    public static final int video = app.payments.R.id.video;
}
