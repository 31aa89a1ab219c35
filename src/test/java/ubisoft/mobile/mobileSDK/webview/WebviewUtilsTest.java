/*
 * Tests WebviewUtils.MsdkWebViewClient using Page, a WebView whose URL is set by the test and
 * whose loadUrl records its argument instead of loading anything. The client is built with id 7,
 * which every callback reports first.
 */
package ubisoft.mobile.mobileSDK.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class WebviewUtilsTest {

	static class Page extends WebView {
		String url;
		final List<String> loaded = new ArrayList<String>();

		Page(String url) {
			super(RuntimeEnvironment.getApplication());
			this.url = url;
			shadowOf(this).pushEntryToHistory("http://game/news");
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public void loadUrl(String script) {
			loaded.add(script);
		}
	}

	private WebviewUtils.MsdkWebViewClient client;

	@Before
	public void setUp() {
		EngineLog.clear();
		client = new WebviewUtils.MsdkWebViewClient(7L);
	}

	@Test
	public void scriptsWaitForThePageThenRunOnceInOrder() {
		Page page = new Page("http://game/news");
		// The client lets the WebView load the URL itself (false) and reports CallbackUrlLoading.
		assertFalse(client.shouldOverrideUrlLoading(page, "http://game/news"));
		// Scripts sent before the page finishes are queued. onPageFinished runs them in order as
		// "javascript: " URLs. A script sent after the first finish waits for the next
		// onPageFinished, and no script runs twice.
		client.ExecuteScript("a()");
		client.ExecuteScript("b()");
		assertEquals(0, page.loaded.size());
		client.onPageFinished(page, "http://game/news");
		client.ExecuteScript("c()");
		client.onPageFinished(page, "http://game/news");
		assertEquals(List.of("javascript: a()", "javascript: b()", "javascript: c()"), page.loaded);
		assertEquals(List.of("CallbackUrlLoading(7, http://game/news)", "CallbackUrlLoaded(7, http://game/news)",
				"CallbackUrlLoaded(7, http://game/news)"), EngineLog.lines());
	}

	@Test
	public void aFragmentChangeIsReportedAsLoadingTheFragment() {
		Page page = new Page("http://game/news#item2");
		client.ExecuteScript("a()");
		// When the finished URL differs from history only by a fragment, the client reports
		// loading the fragment alone and runs no queued script.
		client.onPageFinished(page, "http://game/news#item2");
		assertEquals("[CallbackUrlLoading(7, #item2)]", EngineLog.lines().toString());
		assertEquals(0, page.loaded.size());
	}
}
