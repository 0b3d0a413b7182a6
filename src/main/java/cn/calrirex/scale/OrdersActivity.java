/*
 * Shows the scale's order list. The list is fetched from /orders/list whenever the screen is
 * created or resumed and rebuilt as cards grouped by status. load() clears the container and sorts
 * orders into in-progress, pending, grabbable and completed buckets, then appends one card per
 * order. Card buttons call action methods that post to the server and, on success, call load()
 * again so the cards show the new state. Every network callback hops onto the UI thread with
 * runOnUiThread before touching views. The list container and the firstLoad flag are the only
 * state shared between calls.
 */
package cn.calrirex.scale;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calrirex.scale.net.Api;
import cn.calrirex.scale.ui.SpeakDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 订单列表：进行中订单卡片（进度条 + 继续称重/暂停计重），
 *  其下分“待开始 / 可抢单 / 已完成”三段。 */
public class OrdersActivity extends BaseActivity {
    /**
     * Container for every card and section header; load() empties it and refills it on each
     * response.
     */
    private LinearLayout list;
    /**
     * Makes the spoken "no order in progress" prompt play only while this is true. The first
     * handled load response clears it, so later reloads after actions or onResume stay silent.
     */
    private boolean firstLoad = true;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b); setContentView(R.layout.activity_orders);
        list=findViewById(R.id.list); findViewById(R.id.btnBack).setOnClickListener(v->finish());
        load();
    }
    @Override protected boolean useSerial(){ return true; }
    @Override protected String pageName(){return "订单列表";}
    @Override protected void onResume(){ super.onResume(); load(); }

    /**
     * Runs on create, on resume and after each successful action, so it must rebuild the whole
     * list from scratch rather than patch it.
     */
    private void load(){
        Api.get("/orders/list",(ok,r)->runOnUiThread(()->{
            list.removeAllViews();
            // With ok false the right side of || is never evaluated, so r is not read. A missing
            // code defaults to -1 and counts as failure, as does any nonzero code.
            if(!ok||r.optInt("code",-1)!=0){ list.addView(empty("订单加载失败，请检查网络后重试")); return; }
            JSONArray arr=r.optJSONArray("data");
            List<JSONObject> cur=new ArrayList<>(),pend=new ArrayList<>(),grab=new ArrayList<>(),done=new ArrayList<>();
            // The null check sits in the loop condition, so a missing data array yields no orders.
            // Orders whose status matches none of the four known values are silently dropped.
            for(int i=0;arr!=null&&i<arr.length();i++){ JSONObject o=arr.optJSONObject(i); String s=o.optString("status","");
                if("进行中".equals(s)) cur.add(o); else if("待开始".equals(s)) pend.add(o);
                else if("可抢单".equals(s)) grab.add(o); else if("已完成".equals(s)) done.add(o); }

            // Every in-progress order gets its own card; the prompt branch runs only when there
            // are none.
            if(!cur.isEmpty()){ for(JSONObject o:cur) list.addView(curCard(o)); }
            else{
                if(firstLoad) speak("今日暂无进行中的订单，请先抢单或把待开始订单设为当前");
                list.addView(hintCard("暂无进行中的订单","可在下方「可抢订单」缴保证金抢单，或将「待开始订单」设为当前订单"));
            }
            firstLoad=false;
            // Each section header is added only when its bucket is non-empty, and sections always
            // appear in the fixed order pending, grabbable, completed.
            if(!pend.isEmpty()){ list.addView(section("待开始订单（已抢到 · 可切换为当前称重订单）")); for(JSONObject o:pend) list.addView(pendingCard(o)); }
            if(!grab.isEmpty()){ list.addView(section("可抢订单（抢单须缴保证金，双方互缴）")); for(JSONObject o:grab) list.addView(grabCard(o)); }
            if(!done.isEmpty()){ list.addView(section("已完成订单（点击查看完成情况）")); for(JSONObject o:done) list.addView(doneCard(o)); }
        }));
    }

    // -------- 卡片 --------
    private LinearLayout curCard(JSONObject o){
        // Missing numeric fields default to 0 and missing strings to "", so a malformed order
        // still renders.
        final String no=o.optString("orderNo",""); double t=o.optDouble("target",0),d=o.optDouble("done",0),p=o.optDouble("price",0);
        final int fr=o.optInt("forceRequest",0), fj=o.optInt("forceRejected",0);
        // Percent done is rounded and capped at 100, with a zero target mapped to 0 to avoid
        // dividing by zero. For example, target 200 and done 50 gives 25, while done 250 gives
        // 100.
        int pct=(int)(t>0?Math.min(100,Math.round(d/t*100)):0);
        LinearLayout c=baseCard(R.drawable.bg_ocard_r);
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(text("【指定·进行中】"+no+" · "+o.optString("buyer",""),17,true,0xFFFFFFFF),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // A pending force request takes precedence over a rejected one; with neither flag set, no
        // badge is added.
        String badge=fr==1?"强制完成审核中":(fj==1?"强制完成已被拒绝":"");
        if(!badge.isEmpty()){ TextView tag=text("  "+badge+"  ",12,true,0xFF7A1F1F); tag.setBackgroundColor(0xFFFFFFFF); tag.setPadding(dp(10),dp(2),dp(10),dp(2)); h.addView(tag); }
        c.addView(h);
        c.addView(desc("品类 "+o.optString("category","")+" · 约定 "+fmt(t)+"kg × ¥"+fmt(p)+" · 已称 "+fmt(d)+"/"+fmt(t)+"kg（"+pct+"%）· 交付 "+o.optString("deliverBy","")));
        c.addView(progress(pct));
        final LinearLayout acts=new LinearLayout(this); acts.setOrientation(LinearLayout.HORIZONTAL); acts.setPadding(0,dp(12),0,0);
        // The primary button opens this order's weighing screen, the same as tapping the card
        // body.
        acts.addView(action("继续称重 ›",true,v->weigh(no)));
        // Pausing only speaks and shows a notice; nothing is sent to the server, and the order
        // keeps its in-progress status.
        acts.addView(action("⏸ 暂停计重",false,v->{ speak("已暂停计重，可继续使用其他功能");
            SpeakDialog.alert(this,"当前订单进度已保留，可随时回来继续称重。","⏸ 已暂停计重",()->{
                // Once the notice is confirmed, pausing leaves this screen for the home screen.
                startActivity(new Intent(this,HomeActivity.class));
                finish();
            });
        }));
        c.addView(acts);
        // The card-level listener gives the whole card the same effect as the continue button.
        c.setOnClickListener(v->weigh(no)); return c;
    }
    private LinearLayout pendingCard(JSONObject o){
        // The deposit is target × price × rate, with the rate defaulting to 0.20. For example, 500
        // kg at ¥4 with no rate given is 500 × 4 × 0.20 = ¥400. Here it is shown as already paid.
        final String no=o.optString("orderNo",""); double t=o.optDouble("target",0),p=o.optDouble("price",0),dr=o.optDouble("depositRate",0.20),dep=t*p*dr;
        LinearLayout c=baseCard(R.drawable.bg_ocard_p);
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(text("【待开始】"+no+" · "+o.optString("buyer",""),17,true,0xFFFFFFFF),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        h.addView(text("保证金已缴 ¥"+fmt(dep),13,false,0xFFFFE9C8)); c.addView(h);
        c.addView(desc(o.optString("category","")+" · "+fmt(t)+"kg × ¥"+fmt(p)+" · 单件标准 "+fmt(o.optDouble("stdWeight",0))+"kg · 交付 "+o.optString("deliverBy","")+" · "+o.optString("place","")));
        final LinearLayout acts=new LinearLayout(this); acts.setOrientation(LinearLayout.HORIZONTAL); acts.setPadding(0,dp(12),0,0);
        acts.addView(action("⇄ 设为当前订单",true,v->switchCurrent(no))); c.addView(acts); return c;
    }
    private LinearLayout grabCard(JSONObject o){
        // Uses the same deposit formula as pendingCard, but the amount is passed into grab() as
        // the sum to pay.
        final String no=o.optString("orderNo",""); double t=o.optDouble("target",0),p=o.optDouble("price",0),dr=o.optDouble("depositRate",0.20),dep=t*p*dr;
        LinearLayout c=baseCard(R.drawable.bg_ocard_g);
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(text("【待抢】"+no+" · "+o.optString("buyer",""),17,true,0xFFFFFFFF),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        h.addView(text("可抢单",13,false,0xFFDFF3E8)); c.addView(h);
        // The rate is shown as a whole percentage, so 0.20 becomes 20% and 0.125 rounds to 13%.
        c.addView(desc(o.optString("category","")+" · "+fmt(t)+"kg × ¥"+fmt(p)+" · 自由交易 · 需缴保证金 "+(Math.round(dr*100))+"%=¥"+fmt(dep)+" · 交付 "+o.optString("deliverBy","")));
        final LinearLayout acts=new LinearLayout(this); acts.setOrientation(LinearLayout.HORIZONTAL); acts.setPadding(0,dp(12),0,0);
        acts.addView(action("✋ 抢单（缴保证金 ¥"+fmt(dep)+"）",true,v->grab(no,dep))); c.addView(acts); return c;
    }
    private LinearLayout doneCard(JSONObject o){
        // isNull is true for both an absent key and JSON null, so amount falls back to done ×
        // price. For example, 120 kg at ¥3.5 gives ¥420.
        final String no=o.optString("orderNo",""); double t=o.optDouble("target",0),d=o.optDouble("done",0),p=o.optDouble("price",0),
            amt=o.isNull("amount")?d*p:o.optDouble("amount",0);
        boolean forced = o.optInt("forceDone",0)==1;
        // A missing or null shipped weight counts as nothing shipped.
        double shipped = o.isNull("shippedWeight") ? 0 : o.optDouble("shippedWeight",0);
        String ds = o.optString("deliveryStatus","");
        // Remaining is clamped at zero. With 100 kg weighed and 60 shipped it is 40; with 105
        // shipped it is 0, which hides the ship button.
        double remaining = Math.max(0, d - shipped);
        LinearLayout c=baseCard(R.drawable.bg_ocard_done);
        c.addView(row("✓ "+no+" · "+o.optString("buyer","")+(forced?"（强制完成）":""),"已完成",17));
        c.addView(desc(o.optString("category","")+" · 约定 "+fmt(t)+"kg × ¥"+fmt(p)+" · 实称 "+fmt(d)+"kg · 金额 ¥"+fmt(amt)));
        // 交付状态
        String dsText; int dsColor;
        // The delivery status picks both label and color. An empty or unrecognised status falls
        // through to "not shipped" with the remaining weight.
        if("已收货".equals(ds)){ dsText="已收货 · 交易完成"; dsColor=0xFFB9E8C8; }
        else if("已发货".equals(ds)){ dsText="已发货 "+fmt(shipped)+"/"+fmt(d)+"kg · 待确认收货"; dsColor=0xFFFFE0A0; }
        else if("部分交货".equals(ds)){ dsText="部分交货 "+fmt(shipped)+"/"+fmt(d)+"kg · 待继续发货"; dsColor=0xFFFFE0A0; }
        else { dsText="未发货 · 待交付 "+fmt(remaining)+"kg"; dsColor=0xFFE7F0EA; }
        TextView dsTv=text("🚚 交付状态："+dsText,14,true,dsColor); dsTv.setPadding(0,dp(10),0,0); c.addView(dsTv);
        LinearLayout acts=new LinearLayout(this); acts.setOrientation(LinearLayout.HORIZONTAL); acts.setPadding(0,dp(12),0,0);
        // Once goods are received, the only actions left are deposit settlement and viewing the
        // weighing records.
        if("已收货".equals(ds)){
            // 已收货：定金结算
            acts.addView(action("💰 定金结算",true,v->settleDeposit(o)));
            acts.addView(action("查看称重明细",false,v->viewDone(no)));
        } else {
            // The ship button appears only while some weighed quantity is unshipped, and it
            // carries the remaining weight into the dialog as the maximum.
            if(remaining>0) acts.addView(action("🚚 确认发货 "+fmt(remaining)+"kg",true,v->deliverDialog(o,d,shipped,remaining)));
            if("部分交货".equals(ds)) acts.addView(action("📥 确认部分交货",true,v->confirmPartialDialog(o,shipped,d)));
            // Inside this branch the status is never "received", so the receipt button shows for
            // every other status, including not yet shipped.
            if(!"已收货".equals(ds)) acts.addView(action("📦 确认收货",false,v->confirmReceiptDialog(o,shipped,d)));
            acts.addView(action("明细",false,v->viewDone(no)));
        }
        c.addView(acts); return c;
    }

    /** 采购方确认部分交货 */
    private void confirmPartialDialog(JSONObject o, double shipped, double d){
        final String no=o.optString("orderNo","");
        // On confirm, the order is reported as partially delivered; the server records the receipt
        // and the list is reloaded.
        SpeakDialog.confirm(this,"确认部分交货",
            "采购方确认已收到部分货物？\n订单 "+no+"\n已交货 "+fmt(shipped)+"kg / 实称 "+fmt(d)+"kg\n确认后记录一笔部分交货收据，剩余部分可继续发货。",
            "确认已收",()->{
                try{
                    // JSONObject.put declares a checked JSONException, so building the body needs
                    // the surrounding try. A failure there shows the generic toast and sends
                    // nothing.
                    Api.post("/orders/confirmPartial", new org.json.JSONObject().put("orderNo",no).put("actor","采购方·云秤"), (ok,r)->runOnUiThread(()->{
                        if(ok&&r.optInt("code",-1)==0){ speak("已确认部分交货"+fmt(shipped)+"公斤"); toast("已确认部分交货："+fmt(shipped)+"kg"); load(); }
                        else toast("确认失败："+r.optString("msg",""));
                    }));
                }catch(Exception e){ toast("请求失败"); }
            },"取消",null);
    }

    /** 加工厂确认发货 */
    private void deliverDialog(JSONObject o, double d, double shipped, double remaining){
        final String no=o.optString("orderNo","");
        // The weight field is prefilled with the remaining quantity formatted to two decimals.
        SpeakDialog.confirmInput(this,"确认发货","订单 "+no+"\n实称 "+fmt(d)+"kg，已发 "+fmt(shipped)+"kg，本次最多可发 "+fmt(remaining)+"kg","本次发货重量（kg）",
            fmt(remaining), true, "下一步",w-> {
                // An unparseable entry leaves wv at -1, which the range check below then rejects.
                double wv=-1; try{ wv=Double.parseDouble(w); }catch(Exception e){}
                // Accepts weights above zero up to the remaining quantity plus a 0.001 margin.
                // With 40 kg remaining, 40.00 passes while 0 or 40.5 is refused and the flow
                // stops.
                if(wv<=0||wv>remaining+0.001){ toast("发货重量须在 0～"+fmt(remaining)+"kg 之间"); return; }
                // Shipping takes two steps: a valid weight opens the driver dialog, and only that
                // dialog's confirm sends the request.
                askDriver(no, wv);
            }, "取消");
    }
    private void askDriver(String no, double wv){
        // The driver name may be left empty, and confirming sends the shipment immediately.
        SpeakDialog.confirmInput(this,"填写司机","本次发货 "+fmt(wv)+"kg\n可留空，后续在后台补录","司机姓名（可空）","",false,"确认发货",driver->doDeliver(no,wv,driver),"返回");
    }
    private void doDeliver(String no,double wv,String driver){
        try{
            // The weight is sent as the same two-decimal string shown to the user, and a null
            // driver is sent as an empty string.
            Api.post("/orders/deliver", new org.json.JSONObject().put("orderNo",no).put("weight",fmt(wv)).put("driver",driver==null?"":driver).put("actor","加工厂·云秤"), (ok,r)->runOnUiThread(()->{
                if(ok&&r.optInt("code",-1)==0){ speak("发货成功，"+fmt(wv)+"公斤"); toast("发货成功："+fmt(wv)+"kg"); load(); }
                else toast("发货失败："+r.optString("msg",""));
            }));
        }catch(Exception e){ toast("发货请求失败"); }
    }
    /** 采购方确认收货 */
    private void confirmReceiptDialog(JSONObject o, double shipped, double d){
        final String no=o.optString("orderNo","");
        // The dialog shows the shipped weight when any was shipped, otherwise the full weighed
        // weight.
        SpeakDialog.confirm(this,"确认收货","确认采购方已收货？\n订单 "+no+"，收货 "+fmt(shipped>0?shipped:d)+"kg\n确认后订单标记「已收货」，双方保证金转为待结算。",
            "确认收货",()->{
                try{
                    Api.post("/orders/confirmReceipt", new org.json.JSONObject().put("orderNo",no).put("actor","采购方·云秤"), (ok,r)->runOnUiThread(()->{
                        if(ok&&r.optInt("code",-1)==0){ speak("已确认收货，订单完成"); toast("已确认收货，订单交易完成"); load(); }
                        else toast("确认失败："+r.optString("msg",""));
                    }));
                }catch(Exception e){ toast("请求失败"); }
            },"取消",null);
    }

    /** 定金结算 */
    private void settleDeposit(JSONObject o){
        final String no=o.optString("orderNo","");
        // The order number is passed as the orderId query parameter without URL encoding.
        Api.get("/deposits/logs?orderId="+no,(ok,r)->runOnUiThread(()->{
            if(!ok||r.optInt("code",-1)!=0){ toast("保证金信息获取失败"); return; }
            JSONArray arr=r.optJSONArray("data");
            StringBuilder sb=new StringBuilder();
            double total=0; int pend=0;
            for(int i=0;arr!=null&&i<arr.length();i++){
                JSONObject a=arr.optJSONObject(i);
                String act=a.optString("action",""), st=a.optString("status","");
                double amt=a.isNull("amount")?0:a.optDouble("amount",0);
                // The total adds every payment entry whose status is not refunded. For example,
                // two ¥400 payments, one already refunded, give ¥400.
                if("缴纳".equals(act)&&!"已退还".equals(st)) total+=amt;
                // Counts refund entries still awaiting settlement; a positive count is shown in
                // the dialog title.
                if("退还".equals(act)&&"待结算".equals(st)) pend++;
                // Each log entry becomes one line of the dialog whether or not it is counted in
                // the total.
                sb.append("· ").append(a.optString("role","")).append("  ¥").append(fmt(amt))
                  .append("  ").append(act).append("·").append(st).append("\n");
            }
            // With no entries the total stays 0 and an explicit "no records" line is shown
            // instead.
            if(arr==null||arr.length()==0) sb.append("（该订单无保证金记录）\n");
            String title= pend>0?"定金结算（"+pend+" 笔待结算）":"定金结算";
            // The dialog only shows figures; settlement itself happens in doSettle after
            // confirmation.
            SpeakDialog.confirm(this,title,"订单 "+no+" 保证金合计 ¥"+fmt(total)+"\n"+sb+"\n确认结算退回双方保证金？",
                "确认结算",()->doSettle(no),"取消",null);
        }));
    }
    private void doSettle(String oid){
        try{
            // Posts the order number under the orderId key, matching the log query above, then
            // reloads on success.
            Api.post("/deposits/settle", new org.json.JSONObject().put("orderId",oid).put("actor","加工厂·云秤"), (ok,r)->runOnUiThread(()->{
                if(ok&&r.optInt("code",-1)==0){ speak("定金已结算"); toast("定金结算完成"); load(); }
                else toast("结算失败："+r.optString("msg",""));
            }));
        }catch(Exception e){ toast("结算请求失败"); }
    }
    /**
     * Centered placeholder used when the list request fails.
     */
    private TextView empty(String txt){ TextView t=text(txt,16,false,0xFF7d8b83); t.setGravity(Gravity.CENTER); t.setPadding(dp(20),dp(48),dp(20),dp(48)); return t; }

    // -------- 动作 --------
    private void grab(String no,double dep){
        // Grabbing always asks for confirmation first, because it commits the shown deposit.
        SpeakDialog.confirm(this,"抢单确认","抢单须缴纳保证金 ¥"+fmt(dep)+"（双方互缴，交易完成 48 小时内原路退还）。\n确定抢单？","确定抢单",()->{
            try{
                Api.post("/orders/grab", new org.json.JSONObject().put("orderNo",no).put("actor","秤端"), (ok,r)->runOnUiThread(()->{
                    // On success the order moves to pending and appears there after the reload. On
                    // failure without a server message, the toast says the order may already have
                    // been taken.
                    if(ok&&r.optInt("code",-1)==0){ speak("抢单成功，订单进入待开始"); toast("抢单成功，订单进入「待开始」，设为当前后开始称重"); load(); }
                    else toast("抢单失败："+r.optString("msg","可能已被抢"));
                }));
            }catch(Exception e){ toast("抢单请求失败"); }
        },"取消",null);
    }
    private void switchCurrent(String no){
        try{
            // Switching has no confirmation dialog. Per the success toast, the previous current
            // order returns to pending, which the reload then shows.
            Api.post("/orders/switchCurrent", new org.json.JSONObject().put("orderNo",no).put("actor","秤端"), (ok,r)->runOnUiThread(()->{
                if(ok&&r.optInt("code",-1)==0){ toast("已设为当前称重订单，原订单已退回待开始"); load(); }
                else toast("切换失败："+r.optString("msg",""));
            }));
        }catch(Exception e){ toast("请求失败"); }
    }
    private void viewDone(String no){
        // Fetches at most 50 weighing records for the order, and shows the dialog whether or not
        // the request succeeds.
        Api.get("/records/query?orderId="+no+"&limit=50",(ok,r)->runOnUiThread(()->{
            StringBuilder sb=new StringBuilder("称重明细：\n");
            if(ok&&r.optInt("code",-1)==0){ JSONArray a=r.optJSONArray("data");
                if(a==null||a.length()==0){ sb.append("（暂无逐笔称重记录）"); }
                for(int i=0;a!=null&&i<a.length();i++){
                    JSONObject jo=a.optJSONObject(i); if(jo==null) continue;
                    // Timestamps of at least 16 characters get T replaced by a space and are cut
                    // to characters 5 through 15. For an ISO-style value this drops the year and
                    // seconds; shorter values are shown unchanged.
                    String ts=jo.optString("ts",""); if(ts!=null&&ts.length()>=16) ts=ts.replace("T"," ").substring(5,16); else if(ts==null) ts="";
                    sb.append("· ").append(ts).append("  ").append(fmt(jo.optDouble("weight",0))).append("kg  ").append(jo.optString("label","")).append("\n");
                }
            } else sb.append("（明细加载失败）");
            // Shown as an alert titled with the order number, with no callback on dismiss.
            SpeakDialog.alert(this,sb.toString(),"订单 "+no+" 完成情况",null);
        }));
    }
    /** 打开该订单的称重页 */
    private void weigh(String no){
        // The weighing screen reads the order number from the orderNo extra.
        Intent it=new Intent(this,OrderWeighActivity.class); it.putExtra("orderNo",no);
        startActivity(it);
    }

    // -------- helper --------
    private LinearLayout baseCard(int bgRes){
        // Every card is vertical with fixed padding, so callers only stack rows and text into it.
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackgroundResource(bgRes);
        c.setPadding(dp(18),dp(16),dp(18),dp(16));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so cards span the list width and size to
        // their content.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(4),dp(8),dp(4),dp(8)); c.setLayoutParams(p); return c;
    }
    /**
     * Shown instead of in-progress cards when none exist. The empty right-hand label keeps the
     * same row layout as other cards.
     */
    private LinearLayout hintCard(String t,String d){ LinearLayout c=baseCard(R.drawable.bg_ocard_none); c.addView(row(t,"",16)); c.addView(desc(d)); return c; }
    private LinearLayout section(String t){
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setPadding(dp(8),dp(14),dp(8),dp(2));
        h.addView(text(t,15,true,0xFF16261F)); return h;
    }
    /**
     * The left text takes all spare width through weight 1, pushing the right label to the edge.
     */
    private LinearLayout row(String left,String right,float size){
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(text(left,size,true,0xFFFFFFFF),new LinearLayout.LayoutParams(0,-2,1));
        h.addView(text(right,13,false,0xFFDDE8E2)); return h;
    }
    /**
     * Secondary detail line for a card, set off from the row above by top padding.
     */
    private TextView desc(String s){ TextView t=text(s,14,false,0xFFE7F0EA); t.setPadding(0,dp(8),0,0); return t; }
    private LinearLayout progress(int pct){
        // A weight sum of 100 makes the fill's weight read directly as a percentage of the bar
        // width.
        LinearLayout box=new LinearLayout(this); box.setBackgroundColor(0x47FFFFFF); box.setWeightSum(100);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(12)); lp.setMargins(0,dp(10),0,0); box.setLayoutParams(lp);
        View fill=new View(this); fill.setBackgroundColor(0xFFFFFFFF);
        // The fill view's weight is the percentage of a weight sum of 100. At 0% its width is
        // forced to 2dp so a thin mark still shows.
        LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(0,-1,pct); if(pct<=0) fp.width=dp(2); box.addView(fill,fp); return box;
    }
    private Button action(String t,boolean primary,View.OnClickListener l){
        Button b=new Button(this); b.setText(t); b.setTextSize(15); b.setTextColor(primary?0xFF16261F:0xFFFFFFFF);
        // Primary buttons are solid white with dark text; secondary ones are translucent with
        // white text. A right margin separates buttons in a row.
        b.setBackgroundColor(primary?0xFFFFFFFF:0x38FFFFFF); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(48)); lp.setMargins(0,0,dp(10),0); b.setLayoutParams(lp); b.setOnClickListener(l); return b;
    }
    private TextView text(String s,float size,boolean bold,int color){
        TextView tv=new TextView(this); tv.setText(s); tv.setTextSize(size); tv.setTextColor(color); if(bold) tv.setTypeface(Typeface.DEFAULT_BOLD); return tv;
    }
    /**
     * Converts dp to pixels with the screen density, truncating any fraction.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density); }
    /**
     * Locale.US keeps a dot as the decimal separator on every device. This matters because the
     * same string is also sent to the server as the shipped weight.
     */
    private String fmt(double v){ return String.format(Locale.US,"%.2f",v); }
}
