/*
 * Builds and fills the app's result "sessions". Each session is a layout inserted at the top of
 * the main grid. It holds a WebView whose page carries styles, a MathJax setup and an empty span
 * with id 'math'. Pods from a KrApiSession are turned into HTML and appended to the shared
 * fullHtml string. That string is pushed into the span through escaped JavaScript, and MathJax
 * then typesets the page. A session must be created before it is filled, because its WebView is
 * found again by the tag given at creation; the class also shows choice and example dialogs whose
 * picks go back to the input or the listener.
 */
package self.milara.krapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;

/**
 * <p>
 *   Используется для доступа к расположению главного документа.
 *   Можно задать основные параметры и начать рисование новой сессии
 * </p>
 *
 * Это класс содержит методы для рисования в интерфейсе, и инсталирует необходимые слушатели.
 */

public class KrApiRendering {

    /**
     * Activity used for inflating layouts, reading resources and strings, showing toasts and
     * starting the share or browser intents.
     */
    private final Activity act;

    /**
     * @var GridLayout mainPoint расположение главного документа
     */
    private final GridLayout mainPoint;
    /**
     * Input button that the choice dialog presses on the user's behalf when they choose to type
     * their own expression.
     */
    private final Button solveButton;
    /**
     * Text field that receives the pprint of the option picked in the choice dialog.
     */
    private final EditText solveInput;
    private final KrApiConf krApiConf;

    /**
     * Receives banner, progress, close, example and html-updated events; every path reads it
     * without a null check, so setRenderingListener must run before sessions are drawn, closed or
     * examples picked.
     */
    KrApiRenderingListener renderingListener;
    /**
     * HTML of every pod drawn so far in the current session; fillSession appends to it and
     * searches it for pod titles so a title is drawn only once, and createSession resets it to
     * empty.
     */
    String fullHtml;

    /**
     * Новая ли сессия или продолжение?
     */
    boolean inFillSession;

    /**
     * @var int|null pretty_lim лимит на длину pretty
     */
    private static Integer pretty_lim;

    /**
     * @var int|null choices_pretty_lim лимит на длину choices_pretty
     */
    private static Integer choices_pretty_lim;
    /**
     * Themed context passed to the AlertDialog builders in showChoices and showExamples.
     */
    private final ContextThemeWrapper exampleTheme;

    /**
     * @var String[] список полей для запроса
     */
    private static String[] fields;

    /**
     * @var bool если нужно показать кнопку расшаривания сессии
     */
    private static boolean show_share;

    /**
     * @var string example_field значение поля для примера в запросе
     */
    private static String example_field;

    /**
     * Конструктор класса <code>KrApiRendering</code>
     *
     * @param  act                         основная деятельность
     * @param  krApiConf                   конфигурация KrApi
     * @param  mainPoint                   контейнер основного документа
     * @param  solveButton                 кнопка ввода запроса для резервного выбора
     * @param  solveInput                  текстовое поле для показа запроса для резервного выбора
     */
    public KrApiRendering(final Activity act, final KrApiConf krApiConf, GridLayout mainPoint,
                          Button solveButton, EditText solveInput) {
        // Тема для диалогов с примерами и вариантами
        this.exampleTheme = new ContextThemeWrapper(act, R.style.krapi_example);

        this.act = act;
        this.mainPoint = mainPoint;
        this.solveButton = solveButton;
        this.solveInput = solveInput;

        /**
         * @var int|null pretty_lim лимит на длину pretty
         */
        pretty_lim = act.getResources()
                .getInteger(R.integer.krapi_rendering_pretty_lim);

        /**
         * @var int|null choices_pretty_lim лимит на длину choices_pretty
         */
        choices_pretty_lim = act.getResources()
                .getInteger(R.integer.krapi_rendering_choices_pretty_lim);

        /**
         * @var String[] список полей для запроса
         */
        fields = krApiConf.getFields();

        // Нужно ли показывать кнопку расшаривания сессии
        show_share = act.getResources().getBoolean(R.bool.show_share);

        // Получаю значение поля для примера в запросе
        example_field = krApiConf.getExampleField();

        // The limits, field list, share flag and example field assigned above are static, so
        // constructing another instance overwrites them for every instance.
        this.krApiConf = krApiConf;

        this.fullHtml = "";

        this.inFillSession = true;
    }

    /**
     * Prepares the WebView inside a freshly inflated latex_session wrapper and starts loading the
     * base page into it; content is written only later, once that page has loaded. The Java object
     * registered under the name "KrApi" is what the warning block from getBlurredLatex calls on
     * click, and JavaScript must be enabled for both that bridge and MathJax.
     */
    private WebView getHtmlSessionLayout(GridLayout htmlSessionWrapperLayout) {
        WebView htmlSessionLayout = (WebView) htmlSessionWrapperLayout.findViewById(R.id.latex_view);
        htmlSessionLayout.addJavascriptInterface(new KrApiWebInterface(act, this),
                "KrApi");
        htmlSessionLayout.getSettings().setJavaScriptEnabled(true);
        htmlSessionLayout.getSettings().setLoadWithOverviewMode(true);
        htmlSessionLayout.getSettings().setDomStorageEnabled(true);
        htmlSessionLayout.setHorizontalScrollBarEnabled(true);
        htmlSessionLayout.getSettings().setBuiltInZoomControls(false);
        htmlSessionLayout.getSettings().setDefaultTextEncodingName("utf-8");
        // The base page defines blurry-text (transparent text with only a shadow, so it reads as
        // blurred) and the red warning-text banner, tells MathJax to treat text between single
        // dollar signs as inline math, loads MathJax, and ends with the empty 'math' span that
        // every later draw replaces.
        htmlSessionLayout.loadDataWithBaseURL("http://android.api.mathsolver.example/",
                "<style type='text/css'>" +
                    ".blurry-text {" +
                    "   text-shadow: 0 0 8px black;" +
                    "   color: transparent;" +
                    "}" +
                    ".warning-text {" +
                    "   background-color: red;" +
                    "   text-align: center;" +
                    "   color: white;" +
                    "   opacity: 0.5;" +
                    "   padding: 4px;" +
                    "}" +
                "</style>" +
                "<script type='text/x-mathjax-config'>" +
                    "MathJax.Hub.Config({" +
                    " tex2jax: {inlineMath: [['$','$']]},"+
                    "});" +
                "</script>" +
                "<script type='text/javascript' src='https://android.api.mathsolver.example/" +
                    "mathjax/MathJax-2.6-latest/MathJax.js?" +
                    "config=TeX-AMS_HTML-full'></script>" +
                "<span id='math'></span>", "text/html", "utf-8", "");
        return htmlSessionLayout;
    }

    /**
     * Визуализирует поле мат-каллиграфии.
     *
     * @return void
     */
    public void fillFullHtml(String fullHtml) {
        // Writes already built html into the session made by createSessionFromHtml, which uses the
        // same "initial" tag; it runs from that session's onPageFinished because the 'math' span
        // exists only after the base page has loaded. The parameter shadows the field, so
        // this.fullHtml keeps its value.
        String inputId = "initial";

        GridLayout sessionLayout = (GridLayout) mainPoint.findViewWithTag(inputId).findViewById(R.id.session);
        WebView htmlSessionLayout = (WebView) sessionLayout.findViewById(R.id.latex_view);
        // JsBridge
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Version is equal or newer then 4.4
            htmlSessionLayout.evaluateJavascript("javascript:document.getElementById('math').innerHTML='" +
                    StringEscapeUtils.escapeEcmaScript(fullHtml) + "';", null);
        } else {
            // Version is older then 4.4
            htmlSessionLayout.loadUrl("javascript:document.getElementById('math').innerHTML='" +
                    StringEscapeUtils.escapeEcmaScript(fullHtml) + "';");
        }

        // Рисуем MathJax
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Version is equal or newer then 4.4
            htmlSessionLayout.evaluateJavascript("javascript:" +
                "for (var i in document.getElementsByClassName('subpod')) {" +
                    "MathJax.Hub.Queue(['Typeset',MathJax.Hub, document.getElementsByClassName('subpod')[i].id]);" +
                "};", null);
        } else {
            // Version is older then 4.4
            htmlSessionLayout.loadUrl("javascript:" +
                    "for (var i in document.getElementsByClassName('subpod')) {" +
                        "MathJax.Hub.Queue(['Typeset',MathJax.Hub, document.getElementsByClassName('subpod')[i].id]);" +
                    "};");
        }

        // Html that was blurred when first drawn still carries the blurry-text class, so the
        // banner is shown again here, as fillSession shows it when it blurs a pod.
        if (fullHtml.contains("class=\"blurry-text\"")) {
            // Показываю банер с сообщением, если обнаружен класс blurry-text
            renderingListener.showBannerPanel(true);
        }
    }

    /**
     * Визуализирует поле мат-каллиграфии.
     *
     * @return void
     */
    public void fillSession(KrApiSession session) {
        // The session is looked up by the same tag createSession gave it: the id of the static
        // KrApiSession.input, or "initial" when there is no input.
        String inputId;
        if (KrApiSession.input != null) {
            inputId = KrApiSession.input.getInputId();
        } else {
            // Без запроса используется начальная сессия
            inputId = "initial";
        }

        List<KrApiPod> pods = session.getPods();

        // findViewWithTag checks mainPoint and then its children in order, so the newest session,
        // inserted at index 0, is found before older ones with the same tag.
        GridLayout sessionLayout = (GridLayout) mainPoint.findViewWithTag(inputId).findViewById(R.id.session);
        // После закрытия сессии её содержимое удалено: sessionLayout == null
        WebView htmlSessionLayout = sessionLayout == null ? null : (WebView) sessionLayout.findViewById(R.id.latex_view);

        for (KrApiPod pod : pods) {
            Log.d("KrApiRendering", "Pod '" + pod.getName() + "' is filled: "
                    + Boolean.toString(pod.isFilled()));

            // After the session is closed there is nowhere to draw, so the loop stops and the
            // remaining pods stay unfilled.
            if (sessionLayout == null) break;

            // Only successful pods not drawn yet are rendered; pod.setFilled at the end keeps a
            // later call on the same session from drawing the pod again.
            if (pod.isSuccess() && ! pod.isFilled()) {
                List<KrApiSubPod> subPods = pod.getSubPods();

                // A pod without subpods is skipped without being marked filled, so it is checked
                // again on the next call.
                if (subPods.size() == 0) {
                    continue;
                }

                // Под с таким заголовком уже отрисован
                String podTitleHtml = "<h3>" + pod.getTitle() + "</h3>";
                // Pods are also deduplicated by title: if fullHtml already holds "<h3>Roots</h3>",
                // a second pod titled Roots is skipped, again without being marked filled.
                if (fullHtml.contains(podTitleHtml)) {
                    continue;
                }

                StringBuilder fullHtmlBuilder = new StringBuilder();
                fullHtmlBuilder.append(podTitleHtml);
                // Each subpod contributes one body, chosen in the order image, LaTeX, HTML,
                // pprint, pretty, so a subpod with both LaTeX and pretty shows only its LaTeX;
                // every subpod, even one with none of these, is followed by a horizontal rule.
                for (KrApiSubPod subPod : subPods) {
                    if (subPod.withImg()) {
                        // The img src is the full url KrApiImageLoader gives for the subpod's
                        // image url, and the image is stretched to the view's width.
                        KrApiImageLoader imgLoader = new KrApiImageLoader(act, subPod.getImgUrl());
                        fullHtmlBuilder.append("<p align=\"center\"><img width=\"100%\" src=\"" + imgLoader.getFullImgUrl() + "\" ></p>");
                    }
                    else if (subPod.withLatex()) {
                        String latexString = subPod.getLatex();
                        // Blurring needs all three: blurring enabled in the config, a current
                        // input, and that input's useBlurred flag.
                        if (krApiConf.withBlurred() && KrApiSession.input != null && KrApiSession.input.useBlurred) {
                            String[] latexStringLst = latexString.split("<br>");
                            // Only long results are blurred: LaTeX with 12 "<br>"-separated lines
                            // comes back from getBlurredLatex as 6 visible lines, the warning and
                            // 6 blurred lines, and the banner is shown; 9 lines are left as they
                            // are.
                            if (latexStringLst.length >= 10) {
                                latexString = getBlurredLatex(latexStringLst);
                                renderingListener.showBannerPanel(true);
                            }
                        }
                        // The subpod class marks the block for the MathJax pass drawHtml runs
                        // after each update.
                        fullHtmlBuilder.append("<div class=\"subpod\">" + latexString + "</div>");
                    }
                    else if (subPod.withHtml()) {
                        fullHtmlBuilder.append(subPod.getHtml());
                    }
                    else if (subPod.withPPrint()) {
                        fullHtmlBuilder.append("<pre>" + subPod.getPPrint() + "</pre>");
                    }
                    else if (subPod.withPretty()) {
                        fullHtmlBuilder.append("<pre>" + subPod.getPretty() + "</pre>");
                    }

                    fullHtmlBuilder.append("<hr/>");
                }

                // Дописываю под в общий html и перерисовываю
                Log.d("KrApiRendering", "Pod is added: " + pod.getName());
                // The whole accumulated html, not just the new pod, is written, because drawHtml
                // replaces the span's innerHTML each time; the listener then receives the same
                // full string.
                fullHtml += fullHtmlBuilder.toString();
                drawHtml(htmlSessionLayout, fullHtml);

                // Сообщаю слушателю, что fullHtml обновлён
                renderingListener.fullHtmlComplete(fullHtml);

                // Помечаю под как отрисованный
                pod.setFilled();
            }
        }
    }

    /**
     * Replaces the content of the 'math' span with html and asks MathJax to typeset it. The html
     * goes through escapeEcmaScript because it is embedded in a single-quoted JavaScript string,
     * where an unescaped quote or newline would end the string and break the script.
     * evaluateJavascript exists only from KitKat (API 19), so older systems run the same script as
     * a javascript: URL through loadUrl.
     */
    private void drawHtml(WebView htmlSessionLayout, String html) {
        // JsBridge
        String jsHtml = "javascript:document.getElementById('math').innerHTML='" +
                StringEscapeUtils.escapeEcmaScript(html) + "';";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Version is equal or newer then 4.4
            htmlSessionLayout.evaluateJavascript(jsHtml, null);
        } else {
            // Version is older then 4.4
            htmlSessionLayout.loadUrl(jsHtml);
        }

        // Рисуем MathJax
        String applyMathJaxHtml = "javascript:" +
                "for (var i in document.getElementsByClassName('subpod')) {" +
                    "MathJax.Hub.Queue(['Typeset',MathJax.Hub, document.getElementsByClassName('subpod')[i].id]);" +
                "};";
        // The loop over elements of class subpod queues one Typeset call per element on the
        // MathJax queue, passing each element's id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Version is equal or newer then 4.4
            htmlSessionLayout.evaluateJavascript(applyMathJaxHtml, null);
        } else {
            // Version is older then 4.4
            htmlSessionLayout.loadUrl(applyMathJaxHtml);
        }
    }

    /**
     * Возвращает новый latex с "размыванием"
     *
     * Первые шесть строк остаются как есть, за ними идёт предупреждение,
     * а остальные строки рисуются размытым текстом.
     *
     * @param latexStringLst нынешний latex (разделный по '<br>')
     * @return latexString
     */
    public String getBlurredLatex(String[] latexStringLst) {
        String firstPartString = "";
        String lastPartString = "";
        for (int i = 0; i < latexStringLst.length; i++) {
            if (i < 6) {
                firstPartString += latexStringLst[i] + "<br/>\n";
            } else {
                lastPartString += latexStringLst[i] + "<br/>\n";
            }
        }
        // Line breaks in the banner string resource become "<br/>" so they still break lines
        // inside the HTML.
        String bannerText = act.getString(R.string.banner_text).replace("\n", "<br/>");
        // Clicking the warning calls removeBlurred on the "KrApi" interface registered in
        // getHtmlSessionLayout; the arrows under the text point down at the blurred part.
        String warningPartString = "<div align=\"center\" class=\"warning-text\" " +
                "onClick=\"javascript:KrApi.removeBlurred()\">"+bannerText+"<br/>&darr;&darr;&darr;</div>";
        String latexString = firstPartString + warningPartString + "<span class=\"blurry-text\">" +
                    lastPartString + "</span>";
        return "<p>" + latexString.replace("<br>", "<br/>") + "</p>";
    }

    /**
     * Создает сессию с переданного текста (преимущественно HTML).
     * Аналог метода <code>createSession</code> класса <code>KrApiRendering</code>
     *
     * @param  fullHtml            переданный текст
     * @return void
     */
    public void createSessionFromHtml(final String fullHtml) {
        // Builds a session for html that is already rendered, with no KrApiSession behind it; it
        // always uses the "initial" tag, the one fillFullHtml looks up, and makes the session and
        // its parent visible itself.
        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, which is why its layout params are set by hand next.
        View sessionLayout = inflater.inflate(R.layout.session, null);

        // Обнуляю LayoutParams.
        sessionLayout.setLayoutParams(new GridLayout.LayoutParams());

        // Настройка кнопки закрытия сессии.
        ImageButton closeButton = (ImageButton) sessionLayout.findViewById(R.id.close_session);

        // The close button's parent loses all its children, so later lookups of R.id.session
        // inside this session return null; fillSession relies on that to stop drawing.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewParent parentView = v.getParent();
                // Удаляю всё дочерние элементы и их всё данные
                // из родительского элемента, чтобы была возможность
                // заново заполнить фрейм (сессию)
                ((ViewGroup) parentView).removeAllViews();

                // Сообщаю слушателю о закрытии сессии
                renderingListener.closeSessionButton();
            }
        });

        // Index 0 puts the newest session at the top of the main grid.
        mainPoint.addView(sessionLayout, 0);

        TextView sessionNumLayout = (TextView) sessionLayout.findViewById(R.id.session_num);
        // The header shows the creation time on a 12-hour clock, e.g. "# 03:07:45".
        sessionNumLayout.setText(DateFormat.format("# hh:mm:ss", new Date()));

        String inputId = "initial";

        sessionLayout.setTag(inputId);

        // The session is found again through the tag just set on it, and its inner R.id.session
        // grid receives the WebView wrapper.
        GridLayout sessionGridLayout = (GridLayout) mainPoint.findViewWithTag(inputId).findViewById(R.id.session);

        // Теперь добавляю собранное в первый пункт списка
        GridLayout htmlSessionWrapperLayout = (GridLayout) inflater.inflate(R.layout.latex_session, null);

        WebView htmlSessionLayout = getHtmlSessionLayout(htmlSessionWrapperLayout);

        sessionGridLayout.addView(htmlSessionWrapperLayout);

        // Показываем фрейм (сессию).
        sessionLayout.setVisibility(View.VISIBLE);

        // и его родителя
        ((ViewGroup) sessionLayout.getParent()).setVisibility(View.VISIBLE);

        // html-Подзагрузчик контента
        htmlSessionLayout.setWebViewClient(new WebViewClient() {
            // Writing the html has to wait for onPageFinished, because the 'math' span and MathJax
            // exist only in the loaded base page.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // После загрузки страницы рисую переданный html
                KrApiRendering.this.fillFullHtml(fullHtml);
            }
        });
    }

    /**
     * Создает сессию для <code>KrApiInput</code>.
     *
     * @param  krapiSession        представляет результат запроса (сведение пода и вида)
     * @param  krApiChecker        запускается после загрузки страницы сессии
     * @return void
     */
    public void createSession(final KrApiSession krapiSession, final KrApiChecker krApiChecker) {
        // Starting a new session clears the accumulated html, so the title check in fillSession no
        // longer sees pods of the previous session.
        fullHtml = "";

        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sessionLayout = inflater.inflate(R.layout.session, null);

        // Обнуляю LayoutParams.
        sessionLayout.setLayoutParams(new GridLayout.LayoutParams());

        // Настройка кнопки закрытия сессии.
        ImageButton closeButton = (ImageButton) sessionLayout.findViewById(R.id.close_session);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewParent parentView = v.getParent();
                // Удаляю всё дочерние элементы и их всё данные
                // из родительского элемента, чтобы была возможность
                // заново заполнить фрейм (сессию)
                ((ViewGroup) parentView).removeAllViews();

                // Сообщаю слушателю о закрытии сессии
                renderingListener.closeSessionButton();
            }
        });

        // Share and browser buttons are wired and made visible only when the show_share resource
        // is true and the current input yields a share URI.
        if (show_share) {
            Uri shareUri = null;
            if (krapiSession != null && KrApiSession.input != null) {
                shareUri = KrApiSession.input.getShareUri();
            }

            final Uri finalShareUri = shareUri;
            if (finalShareUri != null) {
                // Настройка кнопки расшаривания.
                ImageButton shareButton = (ImageButton) sessionLayout.findViewById(R.id.share_button);
                // The shared text is the share_body_prefix string, a space and the URI; the
                // chooser lets the user pick the receiving app.
                final String shareText = act.getString(R.string.share_body_prefix)+" "+shareUri.toString();
                shareButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType(act.getString(R.string.share_mimetype));
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.share_subject));
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        act.startActivity(Intent.createChooser(sharingIntent,
                                act.getString(R.string.share_title)));
                    }
                });

                // Настройка кнопки перехода в браузер с готовым запросом.
                ImageButton browserButton = (ImageButton) sessionLayout.findViewById(R.id.browser_button);
                browserButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens the same URI in whichever app handles ACTION_VIEW for it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, finalShareUri);
                        act.startActivity(browserIntent);
                    }
                });

                // Показываем кнопки
                shareButton.setVisibility(View.VISIBLE);
                browserButton.setVisibility(View.VISIBLE);
            }
        }

        mainPoint.addView(sessionLayout, 0);

        TextView sessionNumLayout = (TextView) sessionLayout.findViewById(R.id.session_num);
        sessionNumLayout.setText(DateFormat.format("# hh:mm:ss", new Date()));

        String inputId;
        // The tag must match the lookup in fillSession: the current input's id when both a session
        // and an input exist, otherwise "initial". If a session with the same tag is already on
        // screen, the new one at index 0 is found first.
        if (krapiSession != null && KrApiSession.input != null) {
            inputId = KrApiSession.input.getInputId();
        } else {
            // Без запроса используется начальная сессия
            inputId = "initial";
        }

        sessionLayout.setTag(inputId);

        GridLayout sessionGridLayout = (GridLayout) mainPoint.findViewWithTag(inputId).findViewById(R.id.session);

        GridLayout htmlSessionWrapperLayout = (GridLayout) inflater.inflate(R.layout.latex_session, null);

        WebView htmlSessionLayout = getHtmlSessionLayout(htmlSessionWrapperLayout);

        // Unlike createSessionFromHtml, this method leaves visibility alone; showSession sets the
        // session and its parent visible.
        sessionGridLayout.addView(htmlSessionWrapperLayout);

        // html-Подзагрузчик контента
        htmlSessionLayout.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // runChecker starts only once the base page has loaded, and is skipped when no
                // checker was passed.
                if (krApiChecker != null) {
                    // Сессия отображена - дальнейшие действия
                    krApiChecker.runChecker(act, krapiSession);
                }
            }
        });
    }

    /**
     * Показывает сессию с помощью VIEW.VISIBLE
     *
     * @return void
     */
    public void showSession() {
        // act.findViewById returns the first R.id.session in the activity's hierarchy; when none
        // is found or it has no parent, nothing happens.
        View sessionLayout = act.findViewById(R.id.session);
        if (sessionLayout != null && sessionLayout.getParent() != null) {
            sessionLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) sessionLayout.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Показывает выбор для <code>KrApiInput</code>.
     *
     * @param  krApiInput          ввод, данные которого обновляются выбранным вариантом
     * @return void
     */
    public void showChoices(final KrApiChoicer choicer, final KrApiInput krApiInput) {
        // Lists the choicer's options by their pretty text; a pick writes the option's pprint into
        // solveInput, stores it in the input under example_field and repeats the request.
        AlertDialog.Builder builder = new AlertDialog.Builder(exampleTheme);

        final JSONArray choices = choicer.getChoices();

        String[] prettyChoices = new String[choices.length()];
        for (int i = 0; i < choices.length(); i++) {
            String prettyChoice, pprintChoice;
            try {
                pprintChoice = choices.getJSONObject(i).getString("pprint");
                // pretty falls back to pprint when absent; an entry that is not an object or has
                // no pprint is skipped, leaving its slot in the list null.
                prettyChoice = choices.getJSONObject(i).optString("pretty", pprintChoice);
            } catch (JSONException e) {
                continue;
            }
            // If the limit were 40, a 55-character pretty would be shown as its pprint instead.
            if (prettyChoice.length() > choices_pretty_lim) {
                // Слишком длинный pretty заменяю на pprint
                prettyChoice = pprintChoice;
            }
            prettyChoices[i] = prettyChoice;
        }

        builder.setTitle(R.string.choicer_title).
                setSingleChoiceItems(prettyChoices, -1, new DialogInterface.OnClickListener() {
                    // id is the index of the tapped row, which matches the index in choices
                    // because prettyChoices was built index for index.
                    public void onClick(DialogInterface d, int id) {
                        String solveChoice = null;
                        try {
                            // If the option cannot be read, a toast asks to try again and the
                            // dialog closes without touching the input.
                            solveChoice = choices.getJSONObject(id).getString("pprint");
                        } catch (JSONException e) {
                            $.with(act).toast(act.getString(R.string.err_try_again), Toast.LENGTH_SHORT);
                            d.cancel();
                            return;
                        }
                        if (solveChoice != null) {
                            solveInput.setText(solveChoice);

                            $.with(act).toast(act.getString(R.string.info_choicer), Toast.LENGTH_SHORT);
                        }

                        // The dialog closes first; the input is then updated and repeat runs the
                        // request again with the chosen value.
                        d.cancel();

                        // обновление данных в Input
                        krApiInput.updateInputData(example_field, solveChoice);
                        krApiInput.repeat();
                    }
                });

        // The negative button closes the dialog and presses the solve button for the user so they
        // can type their own expression.
        builder.setNegativeButton(R.string.enter_my_expression,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Нажимаю кнопку ввода за пользователя
                        solveButton.callOnClick();
                        $.with(act).toast(act.getString(R.string.info_choicer_back), Toast.LENGTH_SHORT);
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Показывает диалог с примерами
     *
     * @return void
     */
    public void showExamples(final String pod_name, final JSONArray examples) {
        // Accepts two shapes of examples: each item is either an object keyed by field names, or
        // an array of such objects for an example made of several expressions. The list shows the
        // example_field pretty of each item, and a pick sends the pprint of each configured field
        // to the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(exampleTheme);
        String[] exampleChoices = new String[examples.length()];

        for (int i = 0; i < examples.length(); i++) {
            String pretty;
            // The object form is tried first; if it throws, the item is read as an array with its
            // pretty values joined, and if that fails too the row stays null.
            try {
                // Для массива,
                // только обращаться к нему
                // [{subpod_name: {pretty, (math, pprint)}}, {...}, ...]
                pretty = getPrettyExample(examples, i);
            } catch (JSONException e) {
                // Для массива массивов
                // [[{subspd_name: {pretty}}], [{...}],...]
                try {
                    pretty = getPrettyExampleByLst(examples, i);
                } catch (JSONException e1) {
                    continue;
                }
            }

            if (pretty != null) {
                exampleChoices[i] = pretty;
            }
        }

        builder.setTitle(R.string.action_examples)
                .setSingleChoiceItems(exampleChoices, -1, new DialogInterface.OnClickListener() {
                    // The tapped item is read again as an object or, failing that, an array; if
                    // neither works, a toast asks to try again and the dialog stays open, since
                    // cancel is called only on success.
                    public void onClick(DialogInterface d, int id) {
                        JSONObject exampleData = null;
                        JSONArray exampleSystemData = null;
                        try {
                            exampleData = examples.getJSONObject(id);
                        } catch (JSONException e) {
                            try {
                                exampleSystemData = examples.getJSONArray(id);
                            } catch (JSONException ex) {
                            }
                        }
                        if (exampleData == null && exampleSystemData == null) {
                            $.with(act).toast(
                                    act.getString(R.string.err_try_again),
                                    Toast.LENGTH_SHORT);
                        } else {
                            if (exampleData != null) {
                                // For an object item, the listener gets one call per configured
                                // field that has a pprint; fields without data are skipped.
                                for (final String field : fields) {
                                    JSONObject fieldData = null;
                                    try {
                                        fieldData = exampleData.getJSONObject(field);
                                    } catch (JSONException e) {
                                    }

                                    if (fieldData != null) {
                                        String pprint = null;
                                        try {
                                            pprint = fieldData.getString("pprint");
                                        } catch (JSONException e) {
                                        }

                                        if (pprint != null) {
                                            renderingListener.onChoiceExample(pod_name, field, pprint);
                                        }
                                    }
                                }
                            }

                            if (exampleSystemData != null) {
                                // For an array item, each configured field gets one call with
                                // pprints aligned to the item's entries; an entry without that
                                // field leaves null at its index, e.g. two entries where only the
                                // first has it give [pprint, null]. The call is made even when
                                // every slot is null.
                                for (final String field : fields) {
                                    String[] pprintLst = new String[exampleSystemData.length()];
                                    for (int i = 0; i < exampleSystemData.length(); i++) {
                                        JSONObject exData = null;
                                        try {
                                            exData = (JSONObject) exampleSystemData.get(i);
                                        } catch (JSONException e) {
                                        }

                                        if (exData != null) {
                                            JSONObject fldData = null;
                                            try {
                                                fldData = exData.getJSONObject(field);
                                            } catch (JSONException e) {
                                            }
                                            if (fldData != null) {
                                                try {
                                                    pprintLst[i] = fldData.getString("pprint");
                                                } catch (JSONException e) {
                                                }
                                            }
                                        }
                                    }
                                    renderingListener.onChoiceExample(pod_name, field, pprintLst);
                                }
                            }

                            d.cancel();
                        }
                    }
                });
        // Both buttons have empty handlers; AlertDialog dismisses the dialog on a button press by
        // itself.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Подготавливает прогрест-бар для вычисленных данных
     *
     * @return void
     */
    public void setCountOnProgressBar() {
        // The progress total is the number of names in krapi_avail_pods plus one, e.g. 5 names
        // give 6.
        int countPods = act.getResources().getStringArray(R.array.krapi_avail_pods).length;
        Log.d("KrApiChecker", "countPods="+Integer.toString(countPods));
        renderingListener.onCountProgressBar(countPods + 1);
    }

    public void setRenderingListener(KrApiRenderingListener listener) {
        renderingListener = listener;
    }

    /**
     * Возвращает pretty поля примера example_field для i-го примера
     *
     * @param i индекс примера
     * @return строку с pretty примера
     */
    private String getPrettyExample(JSONArray examples, int i) throws JSONException {
        // Throws JSONException when the item is not an object, lacks example_field or has no
        // pretty; showExamples relies on that to try the array form.
        return examples.getJSONObject(i).getJSONObject(example_field).getString("pretty");
    }

    /**
     * Возвращает pretty всех примеров из i-го вложенного массива, через пустую строку
     *
     * @param i индекс вложенного массива
     * @return строку с pretty всех примеров массива
     */
    private String getPrettyExampleByLst(JSONArray examples, int i) throws JSONException {
        // Joins the pretty of every entry with a blank line and strips trailing whitespace, e.g.
        // "x+y=1" and "x-y=3" give "x+y=1\n\nx-y=3"; any failing entry throws, so the whole item
        // is skipped.
        String pretty = "";
        JSONArray exampleData = examples.getJSONArray(i);
        for (int j = 0; j < exampleData.length(); j++) {
            pretty += getPrettyExample(exampleData, j)+"\n\n";
        }

        return pretty.replaceAll("\\s+$", "");
    }
}
