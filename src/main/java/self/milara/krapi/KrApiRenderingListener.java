package self.milara.krapi;

/**
 * Callbacks from KrApiRendering's drawing and dialog handlers. The array form of onChoiceExample
 * gets one slot per example in a group, with null where that example lacks a pprint.
 */
public interface KrApiRenderingListener {

    /***
     * Действие при тыкании на пример
     *
     * @param pod_name
     * @param field
     * @param pprint
     */
    public void onChoiceExample(String pod_name, String field, String pprint);

    /***
     * Действие при тыкании на пример
     *
     * @param pod_name
     * @param field
     * @param pprintLst
     */
    public void onChoiceExample(String pod_name, String field, String[] pprintLst);

    /***
     * Действие при закрытии сессии
     */
    public void closeSessionButton();

    /***
     * Показ панели с баннером
     *
     * @param isShow
     */
    public void showBannerPanel(boolean isShow);

    /***
     * html сессии обновлён
     *
     * @param html
     */
    public void fullHtmlComplete(String html);

    /***
     * Действие при нажатии на размытый блок
     */
    public void removeBlurredClicked();

    /***
     * Действие при подсчете до прогресс-бара
     *
     * @param sum
     */
    public void onCountProgressBar(int sum);
}
