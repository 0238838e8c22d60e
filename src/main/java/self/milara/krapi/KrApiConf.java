/*
 * Holds the settings for one pod: the base pod name, the available pods, the fields, the example
 * field, the short name, and the choicer, redirector and blur flags. The Context constructor fills
 * them from resources, and the copy constructor takes them from another instance. setRule overlays
 * values parsed from an XML resource chosen by rule name; settings whose tags are absent from that
 * XML keep their earlier values. Blur can be switched off but never switched back on.
 */
package self.milara.krapi;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KrApiConf {

    /**
     * Kept so that setRule can look up resources after construction.
     */
    private Context act;

    // настройки подов
    private String base_pod;

    private String[] avail_pods;

    private String[] fields;

    private String example_field;

    // настройки KrAPI
    private boolean choicer;

    private boolean redirector;

    private boolean use_blurred = true;

    /**
     * Not set by the Context constructor, so it stays null until a rule supplies it or a copy
     * carries it over.
     */
    private String short_name;


    /**
     * Element names that setRule matches in the rule XML.
     */
    private static String BASE_POD_TAG = "base_pod";
    private static String CHOICER_TAG = "choicer";
    private static String REDIRECTOR_TAG = "redirector";
    private static String AVAIL_PODS_TAG = "avail_pods";
    private static String FIELDS_TAG = "fields";
    private static String USE_BLURRED_TAG = "use_blurred";
    private static String EXAMPLE_FIELD_TAG = "example_field";
    private static String SHORT_NAME_TAG = "short_name";


    public KrApiConf(Context context) {
        this.act = context;

        base_pod = context.getString(R.string.krapi_base_pod);

        choicer = context.getResources().getBoolean(R.bool.krapi_choicer);

        redirector = context.getResources().getBoolean(R.bool.krapi_redirector);

        use_blurred = true;

        avail_pods = context.getResources().getStringArray(R.array.krapi_avail_pods);

        fields = act.getResources().getStringArray(R.array.krapi_fields);

        example_field = act.getString(R.string.example_field);

    }

    /**
     * Arrays are copied by reference, so both instances share the same array objects until a
     * setter replaces one of them.
     */
    public KrApiConf(KrApiConf fromConf) {
        this.act = fromConf.act;

        base_pod = fromConf.base_pod;

        choicer = fromConf.choicer;

        redirector = fromConf.redirector;

        avail_pods = fromConf.avail_pods;

        fields = fromConf.fields;

        example_field = fromConf.example_field;

        use_blurred = fromConf.use_blurred;

        short_name = fromConf.short_name;

    }

    public void setDefaultRule() {
        // Loads the rule named by the base-pod resource, not by the current base_pod field.
        setRule(act.getString(R.string.krapi_base_pod));
    }

    public void setRule(String ruleName) {
        // The resource name is "krapi_" plus the rule name with dots turned into underscores; for
        // example, "a.b" looks up the xml resource krapi_a_b.
        int confXmlId =
                act.getResources().getIdentifier(
                        "krapi_" + ruleName.replace(".","_"),
                        "xml", act.getPackageName());
        XmlResourceParser xrp = act.getResources().getXml(confXmlId);
        int eventType = 0;
        try {
            eventType = xrp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // Holds the name of the last start tag, so the text event that follows is assigned to that
        // setting.
        String tagName = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                // Any parser error ends the loop and keeps the values read so far; the parser is
                // still closed below.
                xrp.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            try {
                eventType = xrp.getEventType();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                break;
            }
            if (eventType == XmlPullParser.START_TAG)
                tagName = xrp.getName();

            // Start and end tags return null text here, so only text events reach the assignments
            // below.
            String valueText = xrp.getText();
            if (valueText != null) {
                if (tagName.equals(BASE_POD_TAG)) {
                    base_pod = valueText;
                } else if (tagName.equals(CHOICER_TAG)) {
                    choicer = Boolean.parseBoolean(valueText);
                } else if (tagName.equals(REDIRECTOR_TAG)) {
                    redirector = Boolean.parseBoolean(valueText);
                } else if (tagName.equals(AVAIL_PODS_TAG)) {
                    // Splits on bare commas without trimming; for example, "a, b" gives "a" and "
                    // b".
                    avail_pods = valueText.split(",");
                } else if (tagName.equals(FIELDS_TAG)) {
                    fields = valueText.split(",");
                } else if (tagName.equals(EXAMPLE_FIELD_TAG)) {
                    example_field = valueText;
                } else if (tagName.equals(SHORT_NAME_TAG)) {
                    short_name = valueText;
                } else if (tagName.equals(USE_BLURRED_TAG)) {
                    // Goes through setUseBlurred so that a rule cannot turn blur back on.
                    setUseBlurred(Boolean.parseBoolean(valueText));
                }

            }
        }

        xrp.close();
    }

    public void setAvailPods(String[] availPods) {
        this.avail_pods = availPods;
    }

    public void setBasePod(String basePod) {
        this.base_pod = basePod;
    }

    public void setUseBlurred(boolean useBlurred) {
        Log.i("conf UseBlurred", String.valueOf(use_blurred));
        // однажды выключенное размытие обратно не включается
        if (use_blurred || !useBlurred) {
            Log.i("set UseBlurred", String.valueOf(useBlurred));
            this.use_blurred = useBlurred;
        }
    }

    public String getBasePod() {
        return base_pod;
    }

    public boolean withChoicer() { return choicer; }

    public boolean withRedirector() { return redirector; }

    public String[] getAvailPods() {
        return avail_pods;
    }

    public String[] getFields() { return fields; }

    public String getExampleField() {
        return example_field;
    }

    public String getShortName() {
        return short_name;
    }

    public boolean withBlurred() {
        return use_blurred;
    }


}
