/*
 * MIDlet entry point that, on the first startApp, creates one DragonCanvas, makes it the current
 * screen and starts it, and forwards pauseApp to that canvas. It also holds build flags, the board
 * size and the on-screen texts. Several texts pack their entries into one string separated by '&',
 * with a matching count constant.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Dragon extends MIDlet {

    /**
     * demo build flag
     */
    public static final boolean CONFIG_DEMO = false;
    /**
     * language of the build
     */
    public static final String CONFIG_LANGUAGE = "DE";
    /**
     * target device of the build
     */
    public static final String CONFIG_DEVICE = "UI60";
    private DragonCanvas canvas;

    protected void startApp() {
        // startApp can run again after pauseApp; this guard keeps the existing canvas, so a resume
        // neither builds a second canvas nor calls startCanvas again.
        if (canvas == null) {
            canvas = new DragonCanvas(this);
            // The canvas is made current before startCanvas runs.
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startCanvas();
        }
    }

    protected void pauseApp() {
        // Guards against a pause that arrives before startApp has created the canvas.
        if (canvas != null) {
            canvas.pauseCanvas();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
    /**
     * Lowercase umlaut letters written as Unicode escapes.
     */
    protected final static String SMALL_U1 = "\u00FC";
    protected final static String SMALL_A1 = "\u00E4";
    protected final static String SMALL_O1 = "\u00F6";
    protected final static int LOAD_COUNT = 15;
    protected final static int RANKING_COUNT = 4;
    /**
     * The board is 7 by 7 cells.
     */
    protected final static int BOARD_WIDTH = 7;
    protected final static int BOARD_HEIGHT = 7;
    protected final static String STR_Options = "Opciones";
    protected final static String STR_Back = "Atras";
    protected final static String STR_Select = "Selecionar";
    protected final static String STR_Play = "Jugar";
    protected final static String STR_Close = "Cerrar";
    protected final static String STR_Retry = "Volver";
    protected final static String STR_Change = "Cambiar";
    protected final static String STR_Loading = "Cargando...";
    protected final static String STR_Instruction = "Instruciones";
    protected final static String STR_Score = "Puntuación";
    protected final static String STR_Settings = "Ajutes";
    protected final static String STR_About = "Info";
    protected final static String STR_points = "Puntos";
    protected final static String STR_High_Score = "Puntuaciones máximas";
    protected final static String STR_Your_Score = "Tu puntuación";
    protected final static String STR_GAMEOVER = "GAME OVER ";
    protected final static String STR_BN_STAGE = "BONUS STAGE";
    protected final static String STR_BOSS = "EL JEFE";
    protected final static String STR_STAGE = "STAGE";
    protected final static int MENU_ITEMS_COUNT = 6;
    /**
     * Splitting on '&' gives 6 entries, which matches MENU_ITEMS_COUNT.
     */
    protected final static String MENU_ITEMS = "Jugar&Controles&Puntuación&Contraste&Info&Cerrar";
    protected final static int HELP_LENGTH = 4;
    /**
     * Splitting on '&' gives 4 lines, which matches HELP_LENGTH.
     */
    protected final static String HELP_TEXT = "4, 6 : izquierda, derecha&2, 8 : arriba, abajo&5 : disparar&3 : bombas";
    /**
     * Holds two labels, at indexes 0 and 1.
     */
    protected final static String[] SWITCH_ITEMS = {"An", "Aus"};
    protected final static String[] SETTING_ITEMS = {"Ton"};
    protected final static String DEMO_TEXT = "Dies ist eine&Demo-Version.&Die vollständige&Version ist bei&Ihrem Anbieter&erhältlich.";
}
