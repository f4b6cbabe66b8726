/*
 * Form that carries a StationInfo and an action byte, one of the FOR_DELETE, FOR_EDIT or FOR_NEW
 * codes.
 */
package hello;

import javax.microedition.lcdui.Form;

public class RadioInfoForm extends Form
{
    StationInfo stationInfo;
    byte action;

    public static final byte FOR_DELETE = 1;
    public static final byte FOR_EDIT = 2;
    public static final byte FOR_NEW = 3;

    public RadioInfoForm(String label)
    {
        super(label);
    }
}
