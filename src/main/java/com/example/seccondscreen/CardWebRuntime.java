package com.example.seccondscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

// ========================================================================
//  CardWebRuntime — HTML 카드를 자체 WebView 로 직접 렌더·캡처해 송출
// ========================================================================
public final class CardWebRuntime {

    private static final String TAG = "CardWebRuntime";

    // 뒤 카메라 전체(976x596). 풀카메라 카드 기준 해상도.
    public static final int W = 976;
    public static final int H = 596;

    private static CardWebRuntime inst;
    /**
     * Process-wide single instance. A later call keeps the existing WebView and only rebinds the
     * host activity used for file paths.
     */
    public static synchronized CardWebRuntime get(Activity host) {
        if (inst == null) inst = new CardWebRuntime(host);
        else inst.host = host;
        return inst;
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private Activity host;

    private WebView wv;
    private String slug;
    private boolean alive;
    private boolean rafPending;

    /** silent 재설정 모드가 켜져 있으면 그 localStorage 키(load 후 제거, 송출 X). 일반 열기면 null. */
    private String silentClearKey;

    private CardWebRuntime(Activity host) {
        this.host = host;
        // Rear touches on an open card, and a tap that opens the rear carousel's centre card, come
        // back from the rear service in this broadcast.
        host.getApplicationContext().registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context c, android.content.Intent i) {
                if (i.hasExtra("open")) open(i.getStringExtra("open"));
                else touch(i.getIntExtra("action", 2), i.getIntExtra("x", 0), i.getIntExtra("y", 0));
            }
        }, new android.content.IntentFilter(RearUserService.ACTION_CARD_TOUCH), Context.RECEIVER_EXPORTED);
    }

    private void ensureWebView() {
        if (wv != null) return;
        // The application context, since this view outlives any one host activity.
        wv = new WebView(host.getApplicationContext());
        // Software layer so that draw(Canvas) into a Bitmap yields real pixels while the view is
        // never attached to a window.
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.setBackgroundColor(0xFF000000);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "js[" + cm.messageLevel() + "] " + cm.message()
                        + " @" + cm.sourceId() + ":" + cm.lineNumber());
                return true;
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String u, Bitmap f) {
                Log.d(TAG, "onPageStarted " + u);
            }
            @Override public void onPageFinished(WebView v, String url) {
                Log.d(TAG, "onPageFinished " + url);
                // 조용히 재설정 모드: evaluateJavascript 로 localStorage 키를 즉시 제거(콘솔 X)
                //  → 그 뒤 about:blank 로 페이지 폐기. 송출은 하지 않음.
                if (silentClearKey != null) {
                    final String k = silentClearKey;
                    // Cleared before the async JS runs, so the about:blank load that follows
                    // finishes with a null key and takes the normal path instead of looping.
                    silentClearKey = null;
                    String kj = k.replace("\\", "\\\\").replace("'", "\\'");
                    // The key is escaped for a single-quoted JS literal: backslashes first, then
                    // quotes, so the added backslashes are not doubled again.
                    v.evaluateJavascript("try{localStorage.removeItem('" + kj + "');}catch(e){};", r -> {
                        Log.d(TAG, "silent cleared localStorage key=" + k);
                        // 콜백은 JS 실행 완료 시점 → 60ms 뒤 about:blank 로 navigate 해 현재 페이지 폐기.
                        //  about:blank 도 onPageFinished 를 부르지만 silentClearKey 가 이미 null 이라 재귀 X.
                        ui.postDelayed(() -> {
                            try { v.loadUrl("about:blank"); } catch (Throwable ignored) {}
                        }, 60);
                    });
                    return;
                }
                injectPageData(v, slug);
                // The 200 ms delay gives the page time to paint before capture. A blank result is
                // retried by captureAndPush itself.
                ui.postDelayed(() -> captureAndPush("pageFinished"), 200);
                // viewport/비율 진단: innerWidth/Height(논리), devicePixelRatio, __rearK, scrollWidth.
                //  반환값을 logcat 의 "viewport probe" 로 확인.
                ui.postDelayed(() -> v.evaluateJavascript(
                        "JSON.stringify({iw:window.innerWidth,ih:window.innerHeight,dpr:window.devicePixelRatio,k:window.__rearK,sw:document.documentElement.scrollWidth})",
                        r -> Log.d(TAG, "viewport probe -> " + r)), 350);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                Log.w(TAG, "onReceivedError " + e.getErrorCode() + " " + e.getDescription());
            }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                Log.e(TAG, "render process gone");
                // The dead view is dropped and destroyed, so the next open builds a fresh one.
                if (v == wv) { wv = null; alive = false; }
                v.destroy();
                return true;
            }
        });
        wv.addJavascriptInterface(new Bridge(), "AndroidBridge");
        // UI 스레드에서 layout(W,H) 강제 → setPictureListener 가 매 invalidate 마다
        // 발사되도록 보장 (attach 상태 의존 X).
        wv.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                   View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        wv.layout(0, 0, W, H);
        // Every picture change asks for a frame. requestFrameFromJs collapses bursts into at most
        // one capture per 33 ms window.
        wv.setPictureListener((view, picture) -> requestFrameFromJs());
        Log.d(TAG, "webview created DETACHED software " + W + "x" + H);
    }

    /** 카드 열기 — UI 스레드에서 일반 모드(로드+송출)로 로드. */
    void open(String slug) {
        // All WebView work must run on the main looper. open() may be called from any thread.
        ui.post(() -> {
            ensureWebView();
            this.slug = slug;
            alive = true;
            rafPending = false;
            // Clearing any pending silent key makes this load broadcast frames, even if a silent
            // reset was queued before.
            silentClearKey = null;  // 일반 모드
            String url = resolveUrl(slug);
            Log.d(TAG, "open " + slug + " url=" + url);
            wv.loadUrl(url);
        });
    }

    /** url 결정 — 앱 files/cards 아래 캐시 파일이 있으면 그걸, 없으면 asset 폴백. */
    private String resolveUrl(String slug) {
        try {
            // A cached copy under files/cards overrides the bundled asset of the same slug. Any
            // error during the check falls back to the asset.
            java.io.File cached = new java.io.File(host.getFilesDir(), "cards" + File.separator + slug + ".html");
            if (cached.exists()) return "file://" + cached.getAbsolutePath();
        } catch (Throwable ignored) {}
        return "file:///android_asset/cards/" + slug + ".html";
    }

    void close() {
        // Set immediately rather than on the UI thread, so captures and injected touches already
        // queued see the card as closed and skip.
        alive = false;
        silentClearKey = null;
        // about:blank 로 페이지 교체 → 폴링/rAF/setInterval 모두 정지.
        ui.post(() -> {
            try { if (wv != null) wv.loadUrl("about:blank"); } catch (Throwable ignored) {}
        });
    }

    boolean isBusy() { return alive; }

    /** load 직후 1줄 — 폰이 todo 페이지 데이터 1회 주입. */
    private void injectPageData(WebView view, String slug) {
        if (!"todo".equals(slug)) return;  // 다른 슬러그는 현재 데이터 없음
        try {
            String json = todoJson(host.getApplicationContext());
            // quote() turns the JSON text into a JS string literal, so the page receives a string,
            // not an object.
            String q = org.json.JSONObject.quote(json);
            view.evaluateJavascript(
                    "try{window.__setTodos && window.__setTodos(" + q + ");}catch(e){console.log('inject '+e);}",
                    r -> ui.post(() -> captureAndPush("todoData")));
        } catch (Throwable t) { Log.w(TAG, "inject page data failed", t); }
    }

    /** 폰에서 할일 토글/저장 직후 — 이미 열린 일정 카드에 최신 todos 를 다시 흘려준다
      *  (페이지가 window.__setTodos 로 로컬 상태를 다시 읽음). 닫힌 상태면 아무것도 안 함.
      *  어떤 스레드에서 불러도 안전(내부 ui.post).
      */
    public void syncTodoIfOpen() {
        ui.post(() -> {
            if (!alive || wv == null) return;
            if (!"todo".equals(slug)) return;
            injectPageData(wv, slug);
        });
    }

    /** 폰 측 할일(TodoStore) → 카드 페이지 todos JSON 배열.
      *  id 는 카드가 토글 콜백으로 넘긴 값을 다시 받아 식별 — Item 의 createdAt(ms) 를 그대로 쓴다.
      *  d = 완료 여부, pri = 우선도.
      */
    static String todoJson(Context ctx) {
        org.json.JSONArray arr = new org.json.JSONArray();
        try {
            List<TodoStore.Item> items = TodoStore.load(ctx);
            for (TodoStore.Item it : items) {
                org.json.JSONObject o = new org.json.JSONObject();
                // The id is the creation timestamp as a string. persistTodos matches on the same
                // String.valueOf form, so both must stay in step.
                o.put("id", String.valueOf(it.createdAt));
                o.put("t", it.text);
                o.put("d", it.done);
                o.put("due", it.dueAt);
                o.put("pri", it.priority);
                arr.put(o);
            }
        } catch (Throwable t) { Log.w(TAG, "todoJson failed", t); }
        return arr.toString();
    }

    /** 카드 페이지가 토글/저장 콜백으로 넘겨준 변경을 폰 TodoStore 에 영속 반영.
      *  id == null 이면 전체 항목에 같은 완료 상태 적용. 백그라운드 스레드에서 file IO.
      *  반영 후 알람 재예약.
      */
    private void persistTodos(String cardId /* nullable = all */, boolean done) {
        final Context ctx = host != null ? host.getApplicationContext() : null;
        if (ctx == null) return;
        // File IO and rescheduling run off the JS bridge thread, so the page never waits on
        // storage.
        new Thread(() -> {
            // One toggle at a time loads, changes and saves the store, so none is lost.
            synchronized (CardWebRuntime.class) { try {
                List<TodoStore.Item> items = TodoStore.load(ctx);
                long now = System.currentTimeMillis();
                boolean changed = false;
                for (TodoStore.Item it : items) {
                    // A null id matches every item, which is how markAllTodos applies one state to
                    // all items.
                    boolean match = cardId == null || String.valueOf(it.createdAt).equals(cardId);
                    if (!match) continue;
                    if (it.done != done) {
                        it.done = done;
                        // Reopening an item with a future reminder re-arms it, so the rescheduled
                        // alarm can fire again.
                        if (!done && it.remindAt > now) it.notified = false;
                        changed = true;
                    }
                }
                if (changed) {
                    TodoStore.save(ctx, items);
                    // 미완료 할일 기준 알람 재동기화.
                    TodoScheduler.rescheduleAll(ctx);
                    Log.d(TAG, "todo persisted from card id=" + cardId + " done=" + done);
                }
            } catch (Throwable t) { Log.w(TAG, "persist todo failed", t); } }
        }, "todo-save").start();
    }

    /** silent 재설정 진입점.
      *  ① 페이지 살아 있음 + 슬러그 같음 → 그 페이지 localStorage.removeItem(storageKey) + location.reload().
      *     슬러그가 다르면 false.
      *  ② 페이지 닫힘 → 슬러그 페이지를 로드하고 load 후 키만 조용히 제거(송출 X). */
    boolean clearStorageKey(String slug, String storageKey) {
        // alive is read off the UI thread here, while the branch's work is posted, so open/close
        // calls queued in between can still reorder with it.
        if (alive) {
            if (!slug.equals(this.slug)) return false;
            final String key = storageKey;
            ui.post(() -> {
                if (wv == null) return;
                String keyJs = key.replace("\\", "\\\\").replace("'", "\\'");
                String js = "try{localStorage.removeItem('" + keyJs + "');location.reload();}catch(e){};";
                wv.evaluateJavascript(js, null);
            });
        } else {
            ui.post(() -> {
                ensureWebView();
                this.slug = slug;
                // The load is not marked alive, so no frames are broadcast. onPageFinished
                // consumes this key.
                this.silentClearKey = storageKey;
                wv.loadUrl(resolveUrl(slug));
            });
        }
        return true;
    }

    /** 폰→카드 역방향 탭 inject. 탭 좌표를 카드 WebView 안 터치 이벤트로 dispatchTouchEvent.
      *  sx0/sy0 = ACTION_DOWN, sx1/sy1 = ACTION_UP. */
    void injectGesture(int sx0, int sy0, int sx1, int sy1) {
        ui.post(() -> {
            if (wv == null || !alive) return;
            try {
                long now = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx0, sy0, 0);
                down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                wv.dispatchTouchEvent(down);
                down.recycle();
                // Both events share one downTime, and the up is stamped 40 ms later so the page
                // sees a short tap rather than a zero-length one.
                MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis() + 40, MotionEvent.ACTION_UP, sx1, sy1, 0);
                up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                wv.dispatchTouchEvent(up);
                up.recycle();
                // 터치 후 DOM 반영 약간 기다려 1장 캡처.
                ui.removeCallbacks(upCapture);
                ui.postDelayed(upCapture, 90);
            } catch (Throwable t) { Log.w(TAG, "injectGesture failed", t); }
        });
    }

    /** 폰이 카드 터치 시작(포인터 다운) 시 — down 만 inject. up 은 이후 touch() 호출이 채움. */
    void injectDown(int sx0, int sy0) {
        touch(MotionEvent.ACTION_DOWN, sx0, sy0);
    }

    /** 터치 상태 전이 1건 inject — kind: 0=DOWN, 1=MOVE, 그 외=UP.
      *  setSource(TOUCHSCREEN) 로 웹 터치 라우팅 보장. UP 이면 잠시 뒤 1장 캡처. */
    void touch(int kind, int sx0, int sy0) {
        // Any kind other than 0 or 1 is treated as UP, including negative values.
        final int act;
        switch (kind) {
            case 0: act = MotionEvent.ACTION_DOWN; break;
            case 1: act = MotionEvent.ACTION_MOVE; break;
            default: act = MotionEvent.ACTION_UP; break;
        }
        ui.post(() -> {
            if (wv == null || !alive) return;
            try {
                long now = SystemClock.uptimeMillis();
                MotionEvent ev = MotionEvent.obtain(now, now, act, sx0, sy0, 0);
                ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                wv.dispatchTouchEvent(ev);
                ev.recycle();
                if (act == MotionEvent.ACTION_UP) {
                    ui.removeCallbacks(upCapture);
                    ui.postDelayed(upCapture, 60);
                }
            } catch (Throwable t) { Log.w(TAG, "touch inject failed", t); }
        });
    }

    /** 터치 직후 1장 캡처. 항상 UI 스레드 post. */
    private final Runnable upCapture = () -> captureAndPush("touchup");

    // ---- 캡처 ----------------------------------------------------------

    private Bitmap drawFrame(int[] outLit) {
        // 매 캡처 직전 강제 layout — attach 안 해도 최신 픽셀이 그려지도록.
        wv.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                   View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        wv.layout(0, 0, W, H);
        wv.invalidate();
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The bitmap is filled with opaque black first, so transparent page areas count as black
        // in the lit test below.
        c.drawColor(0xFF000000);
        wv.draw(c);
        // 11px 간격 샘플 중 검정이 아닌 픽셀 수 → 빈 프레임 판정용.
        int lit = 0;
        // The sample grid starts at 3 px with an 11 px step, giving 89 x 55 = 4895 samples for
        // 976x596.
        for (int y = 3; y < H; y += 11) {
            for (int x = 3; x < W; x += 11) {
                if (bmp.getPixel(x, y) != 0xFF000000) lit++;
            }
        }
        outLit[0] = lit;
        return bmp;
    }

    private void push(Bitmap bmp, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(64 * 1024);
        bmp.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality, bos);
        // Despite the name, the bytes are lossy WebP.
        byte[] jpg = bos.toByteArray();
        // 전달은 백그라운드 스레드에서. UI 블록 없음.
        new Thread(() -> RearInjector.pushCardWebFrame(jpg), "webframe-push").start();
    }

    private void captureAndPush(String reason) { captureAndPush(reason, 0); }

    private void captureAndPush(String reason, int retry) {
        if (!alive || wv == null) return;
        // A direct capture satisfies any pending JS frame request, so that request is dropped.
        rafPending = false;
        try {
            int[] lit = new int[1];
            Bitmap bmp = drawFrame(lit);
            // Fewer than 40 lit samples counts as blank.
            if (lit[0] < 40 && retry < 10) {
                bmp.recycle();
                Log.d(TAG, "blank frame(" + reason + ") lit=" + lit[0] + " retry=" + retry);
                // 빈 프레임이면 점점 늘어나는 간격으로 최대 10번 재시도.
                int delay = 70 + retry * 55;
                ui.postDelayed(() -> captureAndPush(reason, retry + 1), delay);
                return;
            }
            if (lit[0] < 40) { bmp.recycle(); Log.d(TAG, "give up blank(" + reason + ")"); return; }
            Log.d(TAG, "capture(" + reason + ") lit=" + lit[0]);
            push(bmp, 82);
            bmp.recycle();
        } catch (Throwable t) {
            Log.w(TAG, "capture failed (" + reason + ")", t);
        }
    }

    private void requestFrameFromJs() {
        // Coalesces requests: only one delayed capture is outstanding at a time.
        if (rafPending || !alive || wv == null) return;
        rafPending = true;
        ui.postDelayed(() -> {
            rafPending = false;
            if (!alive) return;
            try {
                int[] lit = new int[1];
                Bitmap bmp = drawFrame(lit);
                // Blank JS-driven frames are simply dropped, with no retry loop, unlike
                // captureAndPush.
                if (lit[0] < 40) { bmp.recycle(); return; }
                push(bmp, 78);
                bmp.recycle();
            } catch (Throwable t) {
                Log.w(TAG, "raf capture failed", t);
            }
        }, 33);   // ~30fps
    }

    private void destroy() {
        try {
            if (wv != null) wv.destroy();
        } catch (Throwable ignored) {}
        wv = null;
        alive = false;
    }

    // ---- JS Bridge ----------------------------------------------------

    private final class Bridge {
        /** 카드 페이지가 스스로 닫기 요청. */
        @JavascriptInterface public void close() {
            Log.d(TAG, "JS close");
            // Bridge methods run on a WebView background thread, so this flag is written outside
            // the UI thread.
            alive = false;
            new Thread(RearInjector::closeCardWeb, "web-close").start();
        }
        @JavascriptInterface public void toast(String msg) { Log.d(TAG, "toast: " + msg); }
        @JavascriptInterface public int width() { return W; }
        @JavascriptInterface public int height() { return H; }
        /** 카드가 할일 1건 토글을 보고 — id 는 폰이 넘긴 값(Item.createdAt)을 다시 줌. */
        @JavascriptInterface public void setTodoDone(String id, boolean done) {
            Log.d(TAG, "js setTodoDone id=" + id + " done=" + done);
            persistTodos(id, done);
        }
        /** 카드가 전체 항목을 한 번에 완료/미완료로 표시. */
        @JavascriptInterface public void markAllTodos(boolean done) {
            Log.d(TAG, "js markAllTodos done=" + done);
            persistTodos(null, done);
        }
        /** 카드 페이지가 1프레임 캡처 요청 — 33ms 뒤 캡처·송출. */
        @JavascriptInterface public void requestFrame() {
            requestFrameFromJs();
        }
    }
}
