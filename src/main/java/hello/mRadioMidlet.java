/*
 * Drives the user interface of a MIDP internet radio player: a splash screen, a station list, a
 * station details form, a settings form, a now-playing form and about, help and details screens.
 * Each screen is built once on first request and cached in a field, and some getters also refresh
 * its contents each time they are called. commandAction receives every command and routes it by
 * which cached screen raised it, so a screen must come from its getter to be recognised. Stations
 * are read from StationsDB and tuning values from Settings. Play starts a TestPlayer on a new
 * thread, and the shared doRun flag is set true on play and false on stop.
 */
package hello;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class mRadioMidlet extends MIDlet implements CommandListener
{
  /**
   * Text shown on the details form; get_dbgForm appends whatever it holds at the time of the call.
   */
  String dump;
  Form   settingsForm = null;
  Form   playerForm   = null;
  Form   aboutFrom    = null;
  Form   helpFrom = null;
  Form   splashForm = null;
  /**
   * One form is shared by the edit, add and remove actions; getInfoForm stores the chosen action
   * and station on it, and infoFormCommand reads them back when OK is pressed.
   */
  RadioInfoForm   radioInfo = null;
  /**
   * Play sets this flag true and stop sets it false; it is a holder object so the same instance
   * can be shared and changed after creation.
   */
  RunFlag doRun = new RunFlag();
  Settings settings = new Settings();
  StringItem logItem = null;
  TextField radioName = null;
  TextField radioGenre = null;
  TextField radioURL = null;
  TextField radioQuality = null;
  ImageItem logoItem = null;
  ImageItem adItem = null;
  ImageItem smsLogoItem = null;
  
  TextField BufferSizeItem = null;
  TextField ChunckSizeItem = null;
  TextField MinPlayItem = null;
  TextField DebugLevelItem = null;
  TextField TimeOut1Item = null;
  StringItem infoItem = null;
  Alert msgBox = new Alert("MobiRadio");
  List stationsList;
  /**
   * Kept in step with stationsList: entry i of the list is the name of stations[i], and the
   * selected index is used directly into this array.
   */
  StationInfo[] stations;
  Image logoImage = null;
  Image adImage = null;
  Image smsLogo;
  Gauge valumeGauge   = null;
  Form dbgForm;

  static final Command playTestCommand = new Command("play", Command.SCREEN, 1);
  static final Command settingsCommand = new Command("settings", Command.SCREEN, 1);
  static final Command exitCommand = new Command("exit", Command.EXIT, 1);
  static final Command stopCommand = new Command("stop", Command.STOP, 1);
  static final Command saveCommand = new Command("save", Command.SCREEN, 1);
  static final Command editCommand = new Command("edit", Command.SCREEN, 1);
  static final Command addNewCommand = new Command("add new", Command.SCREEN, 1);
  static final Command deleteCommand = new Command("remove", Command.SCREEN, 1);
  static final Command listCommand = new Command("list", Command.SCREEN, 1);
  static final Command aboutCommand = new Command("about", Command.SCREEN, 1);
  static final Command helpCommand = new Command("help", Command.SCREEN, 1);
  static final Command okCommand = new Command("OK", Command.OK, 1);
  static final Command backCommand = new Command("BACK", Command.BACK, 1);

  /**
   * Runs on every startApp call, so the splash is shown and settings are reopened again after a
   * resume; an open failure is only reported by an alert.
   */
  private void initialize() {
    showSplash();
    try {
        settings.open();
    }catch (Exception e){
      showErrInfo("reading stettings", e);
    }
  }
  /**
   * The log item is fetched, and its text cleared, only when this form is first built.
   */
  private Form get_playerForm() {
    if (playerForm == null) {
      playerForm = new Form("now playing 1");
      playerForm.addCommand(stopCommand);
      playerForm.append(get_adItem());
      playerForm.append(get_logItem());
      playerForm.setCommandListener(this);
    }
    return playerForm;
  }
  /**
   * The form is built once, but all five fields are reloaded from Settings on every call, so the
   * form always shows the stored values and unsaved edits are dropped; the defaults given to the
   * fields are overwritten straight away.
   */
  private Form get_settingsForm() {
    if (settingsForm == null) {
      settingsForm = new Form("radio settings");
      settingsForm.addCommand(saveCommand);
      settingsForm.addCommand(exitCommand);
      settingsForm.append(get_ChunckSizeItem());
      settingsForm.append(get_BufferSizeItem());
      settingsForm.append(get_DebugLevelItem());
      settingsForm.append(get_TimeOut1Item());
      settingsForm.append(get_MinPlaySizeItem());
      settingsForm.setCommandListener(this);
    }
    ChunckSizeItem.setString(""+settings.getChunckSize());
    BufferSizeItem.setString(""+settings.getBufferSize());
    DebugLevelItem.setString(""+settings.getDebugLevel());
    TimeOut1Item.setString(""+settings.getTimOut());
    MinPlayItem.setString(""+settings.getMinPlay());
    return settingsForm;
  }
  /**
   * The field getters create each field lazily; the DECIMAL constraint admits a point, so an entry
   * such as "1.5" later fails Integer.parseInt on save.
   */
  TextField get_ChunckSizeItem() {
    if (ChunckSizeItem == null) {
      ChunckSizeItem = new TextField("chunck size","400",7,TextField.DECIMAL);
    }
    return ChunckSizeItem;
  }
  TextField get_MinPlaySizeItem() {
    if (MinPlayItem == null) {
      MinPlayItem = new TextField("min play","1024",7,TextField.DECIMAL);
    }
    return MinPlayItem;
  }
  TextField get_DebugLevelItem() {
    if (DebugLevelItem == null) {
      DebugLevelItem = new TextField("debugLevel","0",2,TextField.DECIMAL);
    }
    return DebugLevelItem;
  }
  TextField get_TimeOut1Item() {
    if (TimeOut1Item == null) {
      TimeOut1Item = new TextField("timeout 1","6000",7,TextField.DECIMAL);
    }
    return TimeOut1Item;
  }
  TextField get_BufferSizeItem() {
    if (BufferSizeItem == null) {
      BufferSizeItem = new TextField("buffer size","6000",7,TextField.DECIMAL);
    }
    return BufferSizeItem;
  }
  
  /**
   * Clears the shown text each time it is fetched, not only when it is created.
   */
  StringItem get_logItem() {
    if (logItem == null) {
      logItem = new StringItem("now playing:", "");
      logItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    }
    logItem.setText("");
    return logItem;
  }
  StringItem get_InfoItem() {
    if (infoItem == null) {
      infoItem = new StringItem("", "RadioBee v.1.0, \u00a9 2006,\nwww.player.example\n\nSample Software Co,\nwww.vendor.example");
      infoItem.setLayout(StringItem.LAYOUT_CENTER|StringItem.LAYOUT_BOTTOM|StringItem.LAYOUT_VCENTER|StringItem.LAYOUT_NEWLINE_AFTER);
    }
    return infoItem;
  }
  TextField get_radioNameItem() {
    if (radioName == null) {
      radioName = new TextField("name", "", 500, TextField.ANY);
    }
    return radioName;
  }
  TextField get_radioGenreItem() {
    if (radioGenre == null) {
      radioGenre = new TextField("genre", "", 500, TextField.ANY);
    }
    return radioGenre;
  }
  TextField get_radioURLItem() {
    if (radioURL == null) {
      radioURL = new TextField("url", "", 500, TextField.URL);
    }
    return radioURL;
  }
  TextField get_radioQualityItem() {
    if (radioQuality == null) {
      radioQuality = new TextField("quality", "", 500, TextField.DECIMAL);
    }
    return radioQuality;
  }
  
  
  /**
   * Routes by identity of the screen that raised the command; a command from a screen not listed
   * here, such as the splash, is ignored.
   */
  public void commandAction(Command c, Displayable s) {
    if (s == settingsForm)
      settingsCommand(c);
    else if (s == playerForm)
      playerCommand(c);
    else if (s == stationsList)
      stationsListCommand(c);
    else if (s == radioInfo)
      infoFormCommand(c);
    else if (s == aboutFrom)
      aboutCommands(c);
    else
    if (s == helpFrom)
      aboutCommands(c);
    else if (s == dbgForm)
      dbgCommands(c);
  }
  
  /**
   * Also called when the MIDlet resumes from the paused state, which repeats the splash and
   * settings load.
   */
  public void startApp() {
    initialize();
  }
  
  public void pauseApp() {
  }
  
  public void destroyApp(boolean unconditional) {
  }
  /**
   * Builds the message from the caller's text plus the exception class and message, e.g. "wrong
   * data\n" followed by the class and message; with a null exception only the text is shown. The
   * alert lasts 2000 ms and then the display returns to the screen that was current.
   */
  void showErrInfo(String txt, Exception e) {
    String label = txt;
    if (e!= null)
      label += e.getClass() + " " + e.getMessage();
    
    msgBox.setType(AlertType.ERROR);
    msgBox.setString(label);
    msgBox.setTimeout(2000);
    Display.getDisplay(this).setCurrent(msgBox);
  }

  /**
   * Exit hides the display, calls destroyApp and then tells the platform the MIDlet has ended.
   */
  void mainCommand(Command c) {
    if (c == exitCommand) {
      Display.getDisplay(this).setCurrent(null);
      destroyApp(true);
      notifyDestroyed();
    }else if (c == settingsCommand) {
      Display.getDisplay(this).setCurrent(get_settingsForm());
    }else if (c == listCommand) {
      Display.getDisplay(this).setCurrent(get_stationsList());
    }
  }
  
  /**
   * Exit leaves the settings unchanged and returns to the station list.
   */
  void settingsCommand(Command c) {
    if (c == exitCommand) {
      Display.getDisplay(this).setCurrent(get_stationsList());
    } else if (c == saveCommand) {
        try{
          // Every field is parsed before any is stored, so a value that does not parse stores
          // nothing, and after the alert the form is shown again with the input kept.
          int bufferSize = Integer.parseInt(BufferSizeItem.getString());
          int chunckSize = Integer.parseInt(ChunckSizeItem.getString());
          int debugLevel = Integer.parseInt(DebugLevelItem.getString());
          int timeout1 = Integer.parseInt(TimeOut1Item.getString());
          int minPlay = Integer.parseInt(MinPlayItem.getString());
          settings.setBufferSize(bufferSize);
          settings.setChunckSize(chunckSize);
          settings.setDebugLevel(debugLevel);
          settings.setTimeout1(timeout1);
          settings.setMinPlay(minPlay);
        }catch (Exception e){
          showErrInfo("wrong data\n", e);
          return;
        }

      // Reached only when all five values parsed and were stored.
      Display.getDisplay(this).setCurrent(get_stationsList());
    }
    
  }
  
  /**
   * After stop, a debug level above zero shows the details form instead of the station list.
   */
  void playerCommand(Command c) {
    if (c == stopCommand) {
      doRun.setFlag(false);
      if (settings.getDebugLevel() > 0)
        Display.getDisplay(this).setCurrent(get_dbgForm());
      else
        Display.getDisplay(this).setCurrent(get_stationsList());
    }
  }

  
  /**
   * Plain mutable holder for a boolean, read through getFlag and written through setFlag.
   */
  class RunFlag {
    boolean bRun = false;
    public RunFlag() {}
    public boolean getFlag() {return bRun;}
    public void setFlag(boolean val) {bRun = val;}
  }
  /**
   * Each image getter loads its resource from the application jar on first use; a load failure is
   * swallowed and leaves the field null, so the getter returns null and tries again on the next
   * call.
   */
  Image get_logoImage() {
    try {
      if (logoImage ==null)
        logoImage = Image.createImage("/RadioBee_Logo.gif");
    } catch (Exception e) {
    }
    return logoImage;
  }
  Image get_SMS_LogoImage() {
    try {
      if (smsLogo ==null)
        smsLogo = Image.createImage("/smslogo.png");
    } catch (Exception e) {
    }
    return smsLogo;
  }
  Image get_adImage() {
    try {
      if (adImage ==null)
        adImage = Image.createImage("/ad.png");
    } catch (Exception e) {
      
    }
    return adImage;
  }
  /**
   * Sleeps for 2000 ms on the calling thread, so startApp does not return until the splash has
   * been shown and the list put up.
   */
  void showSplash() {
    if (splashForm==null) {
      splashForm = new Form("RadioBee");
      splashForm.append(get_logoItem());
    }
    
    Display.getDisplay(this).setCurrent(splashForm);
    try{
      Thread.sleep(2000);
    }catch (Exception e){}
    Display.getDisplay(this).setCurrent(get_stationsList());
  }
    /**
     * The list and its commands are created once; its entries are rebuilt from StationsDB on every
     * call, so changes made through the info form appear when it is shown again.
     */
    List get_stationsList() {
      if (stationsList == null) {
        stationsList = new List("RadioBee - play list",List.IMPLICIT);
        stationsList.addCommand(editCommand);
        stationsList.addCommand(addNewCommand);
        stationsList.addCommand(deleteCommand);
        stationsList.addCommand(exitCommand);
        stationsList.addCommand(settingsCommand);
        stationsList.addCommand(helpCommand);
        stationsList.addCommand(aboutCommand);
        stationsList.setSelectCommand(playTestCommand);
        stationsList.setCommandListener(this);
      }
      // Clearing first stops entries from piling up across calls.
      stationsList.deleteAll();
      try{
      // If the read throws, stations keeps its previous value and the error alert is shown.
      stations = new StationsDB().getStationsList();
      for (int i=0; i < stations.length; i++) {
        stationsList.append(stations[i].getName(), null);
      }
      }catch(Exception e){
        showErrInfo("reading stations list", e);
      }
      return stationsList;
    }
    void stationsListCommand(Command c) {
      // An empty list, as after a failed read, has no selected entry to edit, remove or play.
      if (stationsList.getSelectedIndex() < 0 && (c == editCommand || c == deleteCommand || c == playTestCommand))
        return;
      if (c == editCommand) {
        Display.getDisplay(this).setCurrent(getInfoForm(stations[stationsList.getSelectedIndex()],RadioInfoForm.FOR_EDIT));
      } else if (c == deleteCommand) {
        Display.getDisplay(this).setCurrent(getInfoForm(stations[stationsList.getSelectedIndex()],RadioInfoForm.FOR_DELETE));
      } else if (c == addNewCommand) {
        // a new station needs no selected entry
        Display.getDisplay(this).setCurrent(getInfoForm(null,RadioInfoForm.FOR_NEW));
      } else if (c == exitCommand) {
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
      }else if (c == playTestCommand) {
        // The flag is set before the buffer check, so a rejected play still leaves it true.
        doRun.setFlag(true);
        // The buffer must hold at least one chunk: with buffer 6000 and chunk 400 play goes on,
        // with buffer 300 and chunk 400 it stops with an alert.
        if (settings.getBufferSize() < settings.getChunckSize()) {
          showErrInfo("wrong settings buffer size could not be smaller then its chunk", null);
          return;
        }
        Display.getDisplay(this).setCurrent(get_playerForm());
        // The player gets the selected station's URL and this MIDlet, and runs on its own thread
        // so the command handler returns at once.
        TestPlayer tp = new TestPlayer(stations[stationsList.getSelectedIndex()].getURL(),this);
        new Thread(tp).start();
      }  else if (c == settingsCommand) {
           Display.getDisplay(this).setCurrent(get_settingsForm());
      }else if (c == aboutCommand) {
           Display.getDisplay(this).setCurrent(get_aboutFrom());
      }else if (c == helpCommand) {
           Display.getDisplay(this).setCurrent(get_helpFrom());
      }
    }
    /**
     * Any action value other than the three named ones gets the title "view".
     */
    Form getInfoForm(StationInfo info, byte action) {
      String label;
      switch (action){
        case RadioInfoForm.FOR_EDIT: label ="edit details";break;
        case RadioInfoForm.FOR_NEW: label ="add new";break;
        case RadioInfoForm.FOR_DELETE: label ="delete from list";break;
        default: label = "view";
      }
      // The shared form, its commands and its four fields are built only once; later calls only
      // retitle it and refill it.
      if (radioInfo == null) {
        radioInfo = new RadioInfoForm(label);
        radioInfo.addCommand(okCommand);
        radioInfo.addCommand(backCommand);
        radioInfo.append(get_radioNameItem());
        radioInfo.append(get_radioGenreItem());
        radioInfo.append(get_radioURLItem());
        radioInfo.append(get_radioQualityItem());
           radioInfo.setCommandListener(this);        
      }
      radioInfo.setTitle(label);

      radioInfo.action = action;
      // For a new station a fresh StationInfo is attached and the four fields are left holding the
      // values last shown in them.
      if (action == RadioInfoForm.FOR_NEW) {
      radioInfo.stationInfo= new StationInfo();
        return radioInfo;
      }
      // Edit and remove need a non-null station, since its values are copied into the fields.
      radioInfo.stationInfo= info;
      radioName.setString(info.getName());
      radioGenre.setString(info.getGenre());
      radioURL.setString(info.getURL());
      radioQuality.setString(""+info.getQuality());
      return radioInfo;
    }
    /**
     * OK applies the stored action and then returns to the list; BACK skips straight to the list,
     * which is reread from StationsDB.
     */
    void infoFormCommand(Command c) {
      if (c == okCommand) {
        try{
          switch (radioInfo.action) {
            case RadioInfoForm.FOR_EDIT : 
              radioInfo.stationInfo.setURL(radioURL.getString());
              radioInfo.stationInfo.setName(radioName.getString());
              radioInfo.stationInfo.setGenre(radioGenre.getString());
              // For edit and add, the name, URL and genre are set on the station before quality is
              // parsed, so a quality that does not parse skips the StationsDB call and shows the
              // alert over this form.
              radioInfo.stationInfo.setQuality(Integer.parseInt(radioQuality.getString()));
              new StationsDB().updateStation(radioInfo.stationInfo);
              break;
            case RadioInfoForm.FOR_DELETE :
              new StationsDB().deleteStattion(radioInfo.stationInfo);
              break;
            case RadioInfoForm.FOR_NEW : 
              radioInfo.stationInfo.setURL(radioURL.getString());
              radioInfo.stationInfo.setName(radioName.getString());
              radioInfo.stationInfo.setGenre(radioGenre.getString());
              radioInfo.stationInfo.setQuality(Integer.parseInt(radioQuality.getString()));
              new StationsDB().addStation(radioInfo.stationInfo);
          }
        }catch (Exception e){
          showErrInfo("wrong data\n", e);
          return;
        }
      }
        // Reached after a successful OK or after any other command on this form.
        Display.getDisplay(this).setCurrent(get_stationsList());
    }
    ImageItem get_SMSLogoItem() {
      if (smsLogoItem == null) {
        smsLogoItem = new ImageItem(null, get_SMS_LogoImage(), Item.LAYOUT_CENTER, "");
      }
      return smsLogoItem;
    }
    /**
     * The logo items are created once with whatever image the getter returned at that moment.
     */
    ImageItem get_logoItem() {
      if (logoItem == null) {
        logoItem = new ImageItem(null, get_logoImage(), Item.LAYOUT_CENTER, "");
      }
      return logoItem;
    }
    ImageItem get_adItem() {
      if (adItem == null) {
        adItem = new ImageItem("", get_adImage(), Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER, "");
      }
      return adItem;
    }
    
    Form get_aboutFrom() {
      if (aboutFrom==null) {
        aboutFrom = new Form("RadioBee about");
        aboutFrom.append(get_InfoItem());
        aboutFrom.append(get_SMSLogoItem());
        aboutFrom.addCommand(backCommand);
        aboutFrom.setCommandListener(this);
      }
      return aboutFrom;
    }
    /**
     * The help text is appended once as a single string when the form is first built.
     */
    Form get_helpFrom() {
      if (helpFrom==null) {
        helpFrom = new Form("RadioBee help");
        helpFrom.append(""
          +"You can use this player on\n"
          +"your phone to listen any\n"
          +"internet radio broadcasting in\n"
          +"MP3 format.\n"
          +"All you need is a java compatible\n"
          +"phone and full internet service.\n"
          +"More information is available at\n"
          +"www.player.example"
          +"");
        helpFrom.addCommand(backCommand);
        helpFrom.setCommandListener(this);
      }
      return helpFrom;
    }
    
    /**
     * Any command from the about or help screen returns to the freshly rebuilt station list.
     */
    void aboutCommands(Command c) {
      Display.getDisplay(this).setCurrent(get_stationsList());
    }

      /**
       * Interactive gauge from 0 to 100, starting at 50.
       */
      Gauge get_valumeGauge() {
        if (valumeGauge ==null) {
          valumeGauge = new Gauge("volume",true,100,50);
        }
        return valumeGauge;
      }
      /**
       * The form is built once; its contents are replaced with the current dump text on every
       * call.
       */
      Form  get_dbgForm() {
        if (dbgForm==null) {
          dbgForm = new Form("details");
          dbgForm.addCommand(exitCommand);
          dbgForm.setCommandListener(this);
        }
        dbgForm.deleteAll();
        dbgForm.append(dump);
        return dbgForm;
      }
      /**
       * Only exit is added to this form, and it returns to the station list.
       */
      void dbgCommands(Command c) {
        if (c == exitCommand)
          Display.getDisplay(this).setCurrent(get_stationsList());
      }      
}
