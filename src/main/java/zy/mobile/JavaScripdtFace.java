package zy.mobile;

/**用此类给webview中的页面提供后端功能支持
 *
 */
public class JavaScripdtFace {
}
