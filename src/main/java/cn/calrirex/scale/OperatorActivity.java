package cn.calrirex.scale;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.calrirex.scale.data.Store;
import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.update.LogReporter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 操作员验证：扫码枪或摄像头扫工牌码，按 qrPrefix 匹配工人名单后记为当前操作员。
 * 带 target（jigong / sales）时验证后进入对应称重页；无 target 时验证后直接关闭。
 */
public class OperatorActivity extends BaseActivity {
    private TextView tvMsg;
    private String target;

    /** ScanActivity 以 RESULT_OK + extra "code" 返回；取消时不处理。 */
    private final ActivityResultLauncher<Intent> camScan = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
                String code = r.getData().getStringExtra("code");
                if (code != null && !code.trim().isEmpty()) verify(code.trim());
            });

    @Override protected String pageName() { return "操作员验证"; }
    @Override protected boolean scannerWedgeEnabled() { return true; }   // 接收扫码枪键盘输入
    @Override protected void onScannerCode(String code) { runOnUiThread(() -> verify(code)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_operator);
        target = getIntent().getStringExtra("target");
        tvMsg = findViewById(R.id.tvMsg);
        findViewById(R.id.btnScanCam).setOnClickListener(v -> camScan.launch(new Intent(this, ScanActivity.class)));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    /** 每次扫码都重新拉取工人名单，按码中首个 '-' 之前的前缀匹配 qrPrefix。 */
    private void verify(String code) {
        showMsg("校验工号…", false);
        Api.get("/hr/workers", (ok, r) -> runOnUiThread(() -> {
            if (!ok || r == null || r.optInt("code", -1) != 0) { showMsg("工人名单加载失败", true); speak("工人名单加载失败"); return; }
            // Same rule as WeighActivity.onScanned: no dash, or a dash at position 0, gives an
            // empty prefix, which never matches because workers without a prefix are skipped.
            int dash = code.indexOf('-');
            String pre = dash > 0 ? code.substring(0, dash) : "";
            JSONObject hit = null;
            JSONArray arr = r.optJSONArray("data");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject w = arr.optJSONObject(i);
                if (w == null) continue;
                String p = w.optString("qrPrefix", "");
                if (!p.isEmpty() && p.equals(pre)) { hit = w; break; }
            }
            if (hit == null) { showMsg("未找到该工号：" + code, true); speak("未找到该工号"); return; }
            String name = hit.optString("name", "");
            Store.operator(name);
            Store.operatorId(hit.optInt("id", 0));
            LogReporter.event("operator", "操作员验证通过：" + name + "（码 " + code + "）");
            showMsg("操作员 " + name + " ✓ 验证通过", false);
            speak("操作员" + name + "验证通过");
            // jigong → 计工，sales → 销售；其余（含无 target）仅保存后关闭
            String type = "jigong".equals(target) ? "计工" : "sales".equals(target) ? "销售" : null;
            if (type != null) { Intent it = new Intent(this, WeighActivity.class); it.putExtra("type", type); startActivity(it); }
            finish();
        }));
    }

    private void showMsg(String s, boolean err) {
        tvMsg.setText(s);
        tvMsg.setTextColor(getColor(err ? R.color.danger : R.color.ink));
    }
}
