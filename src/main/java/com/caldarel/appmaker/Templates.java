package com.caldarel.appmaker;

/**
 * Ready-made templates. For a given app kind and title this class builds a
 * full, self-contained Arabic RTL page.
 */
public final class Templates {
    /**
     * Only static factory methods are offered, so the class cannot be instantiated.
     */
    private Templates() {}

    /**
     * Wraps a body fragment and a script in the shared shell. The script is placed at the end of
     * body, after the fragment, so its top-level getElementById calls find elements the fragment
     * already declared. Only title is passed through HtmlUtil.escape here. body and js go in as
     * given, so the callers escape any user text inside them.
     */
    private static String page(String title, String body, String js) {
        // Because formatted treats % as a format marker, every literal percent in this shell is
        // written as %%, as in width:100%%. Percent signs inside the inserted body and js are
        // arguments, so they are not reinterpreted.
        return """
<!DOCTYPE html>
<html lang="ar" dir="rtl">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>%s</title>
<style>
*{box-sizing:border-box;font-family:system-ui,-apple-system,'Segoe UI',Tahoma,sans-serif}
body{margin:0;background:#0A0A0A;color:#fff;min-height:100vh;padding:20px}
h1{font-size:26px;margin:6px 0 4px;background:linear-gradient(90deg,#a855f7,#22d3ee);-webkit-background-clip:text;background-clip:text;color:transparent}
.sub{color:#9ca3af;margin-bottom:18px}
.card{background:#14141c;border:1px solid #26263a;border-radius:18px;padding:16px;margin-bottom:14px}
input,select,textarea{width:100%%;padding:14px;border-radius:12px;border:1px solid #33334d;background:#0f0f16;color:#fff;font-size:17px;margin-bottom:10px}
button{padding:14px 18px;border:0;border-radius:12px;font-size:17px;font-weight:700;cursor:pointer;background:linear-gradient(90deg,#a855f7,#22d3ee);color:#fff}
button.ghost{background:#1e1e2e;color:#e5e7eb}
.row{display:flex;gap:10px}.row>*{flex:1}
.big{font-size:44px;font-weight:800;text-align:center;padding:14px 0}
.item{display:flex;justify-content:space-between;align-items:center;gap:10px;background:#1a1a28;border-radius:12px;padding:12px 14px;margin-bottom:8px}
.done{text-decoration:line-through;color:#6b7280}
.del{background:#3b1220;color:#fda4af;padding:8px 12px;font-size:14px}
footer{text-align:center;color:#4b5563;font-size:13px;margin-top:18px}
</style>
</head>
<body>
%s
<footer>تصايب بـ سامي صانع التطبيقات</footer>
<script>
%s
</script>
</body>
</html>
""".formatted(HtmlUtil.escape(title), body, js);
    }

    /** Build a template page. {@code kind} is one of the supported app kinds. */
    public static String build(String kind, String name) {
        // n, taken from HtmlUtil.projectName, becomes the heading and page title for every kind.
        // The raw name also reaches generic as its subtitle.
        String n = HtmlUtil.projectName(name);
        // A switch on a null String throws NullPointerException, so a null kind is mapped to
        // "generic" first. That value and any unrecognised kind both fall through to the default
        // generic page.
        switch (kind == null ? "generic" : kind) {
            case "calculator": return calculator(n);
            case "todo":       return todo(n);
            case "guess":      return guess(n);
            case "stopwatch":  return stopwatch(n);
            case "currency":   return currency(n);
            case "notes":      return notes(n);
            case "counter":    return counter(n);
            case "expenses":   return expenses(n);
            default:           return generic(n, name);
        }
    }

    // ---------------------------------------------------------------- calculator
    private static String calculator(String name) {
        // Each fragment runs through formatted to insert the escaped name, so its own percent
        // signs are doubled too. The calculator script is not formatted, so its '%' key stays a
        // single character.
        String html = """
<h1>🧮 %s</h1><div class="sub">آلة حاسبة سريعة</div>
<div class="card"><div class="big" id="disp" dir="ltr">0</div>
<div id="keys" dir="ltr"></div></div>
<style>#keys{display:grid;grid-template-columns:repeat(4,1fr);gap:10px}
#keys button{padding:18px 0;font-size:22px;background:#1e1e2e}
#keys button.op{background:#2a1b4a;color:#c4b5fd}#keys button.eq{background:linear-gradient(90deg,#a855f7,#22d3ee)}</style>
""".formatted(HtmlUtil.escape(name));
        // State is cur (the display text), prev (the left operand), op (the pending operator) and
        // fresh (the next digit starts a new number). Trace 7 + 3 =: '7' sets cur='7'. '+' sets
        // prev='7', op='+', fresh=true. '3' replaces cur with '3'. '=' computes 10 and clears op.
        // Pressing an operator while one is pending and a new number was typed evaluates first,
        // which chains 2+3+ into 5. Results are rounded to 10 decimals, so 0.1+0.2 shows 0.3, and
        // division by zero shows NaN.
        String js = """
let cur='0',prev=null,op=null,fresh=true;
const disp=document.getElementById('disp');
const keys=['C','⌫','%','÷','7','8','9','×','4','5','6','-','1','2','3','+','±','0','.','='];
const box=document.getElementById('keys');
keys.forEach(k=>{const b=document.createElement('button');b.textContent=k;
 if('÷×-+'.includes(k))b.className='op'; if(k==='=')b.className='eq';
 b.onclick=()=>press(k);box.appendChild(b);});
function show(){disp.textContent=cur;}
function calc(){const a=parseFloat(prev),b=parseFloat(cur);if(isNaN(a)||isNaN(b))return b;
 switch(op){case '+':return a+b;case '-':return a-b;case '×':return a*b;
 case '÷':return b===0?NaN:a/b;}return b;}
function press(k){
 if(/[0-9]/.test(k)){cur=(fresh||cur==='0')?k:cur+k;fresh=false;}
 else if(k==='.'){if(fresh){cur='0.';fresh=false;}else if(!cur.includes('.'))cur+='.';}
 else if(k==='C'){cur='0';prev=null;op=null;fresh=true;}
 else if(k==='⌫'){cur=cur.length>1?cur.slice(0,-1):'0';}
 else if(k==='±'){cur=String(-parseFloat(cur)||0);}
 else if(k==='%'){cur=String((parseFloat(cur)||0)/100);}
 else if(k==='='){if(op&&prev!==null){cur=String(Math.round(calc()*1e10)/1e10);prev=null;op=null;fresh=true;}}
 else{if(op&&prev!==null&&!fresh)cur=String(Math.round(calc()*1e10)/1e10);prev=cur;op=k;fresh=true;}
 show();}
show();
""";
        return page(name, html, js);
    }

    // ------------------------------------------------------------------- to-do
    private static String todo(String name) {
        // The input and list are filled by the script, and the empty-state card appears only when
        // no items exist.
        String html = """
<h1>✅ %s</h1><div class="sub">زيد مهامك وكملها وحدة بوحدة</div>
<div class="card"><input id="inp" placeholder="شنو خاصك تدير؟">
<button style="width:100%%" onclick="add()">زيد المهمة</button></div>
<div id="list"></div>
""".formatted(HtmlUtil.escape(name));
        // Tasks are stored as {t, done} objects and added with unshift, so the newest appears
        // first. The click handlers capture index i. Every change calls save, which rewrites
        // storage and re-renders, so those indices match the array again after each splice or
        // toggle. Task text is set with textContent, so the markup inside it is not parsed.
        String js = """
let items=JSON.parse(localStorage.getItem('todo')||'[]');
function save(){localStorage.setItem('todo',JSON.stringify(items));render();}
function render(){const l=document.getElementById('list');l.innerHTML='';
 items.forEach((it,i)=>{const d=document.createElement('div');d.className='item';
  const s=document.createElement('span');s.textContent=(it.done?'✅ ':'⬜ ')+it.t;
  if(it.done)s.className='done';s.style.cursor='pointer';
  s.onclick=()=>{items[i].done=!items[i].done;save();};
  const del=document.createElement('button');del.className='del';del.textContent='حذف';
  del.onclick=()=>{items.splice(i,1);save();};
  d.append(s,del);l.appendChild(d);});
 if(!items.length)l.innerHTML='<div class="card" style="text-align:center;color:#9ca3af">ما كاينة حتى مهمة، زيد الأولى 👆</div>';}
function add(){const v=document.getElementById('inp').value.trim();if(!v)return;
 items.unshift({t:v,done:false});document.getElementById('inp').value='';save();}
document.getElementById('inp').addEventListener('keydown',e=>{if(e.key==='Enter')add();});
render();
""";
        return page(name, html, js);
    }

    // --------------------------------------------------------- guess the number
    private static String guess(String name) {
        // The number field, a guess button and a restart button drive the script. The tries
        // paragraph shows status messages.
        String html = """
<h1>🎯 %s</h1><div class="sub">خمن الرقم بين 1 و100</div>
<div class="card"><div class="big" id="msg">؟</div>
<input id="inp" type="number" inputmode="numeric" placeholder="دخل رقم">
<div class="row"><button onclick="guess()">خمن</button>
<button class="ghost" onclick="restart()">لعبة جديدة</button></div>
<p style="text-align:center;color:#9ca3af" id="tries"></p></div>
""".formatted(HtmlUtil.escape(name));
        // The secret is 1 + floor(random*100), which gives 1 to 100 inclusive. restart runs once
        // at load, so secret and tries are set before the first guess. Input that does not parse
        // as a number shows a prompt and does not count as a try.
        String js = """
let secret,tries;
function restart(){secret=1+Math.floor(Math.random()*100);tries=0;
 document.getElementById('msg').textContent='؟';upd('باقي ما خمنتي حتى مرة');}
function upd(t){document.getElementById('tries').textContent=t;}
function guess(){const v=parseInt(document.getElementById('inp').value);
 if(isNaN(v)){upd('دخل رقم صحيح');return;}tries++;
 const m=document.getElementById('msg');
 if(v===secret){m.textContent='🎉 '+secret;upd('برافو! لقيتيه في '+tries+' محاولات');}
 else if(v<secret){m.textContent='⬆️ أكبر';upd('المحاولات: '+tries);}
 else{m.textContent='⬇️ أصغر';upd('المحاولات: '+tries);}}
document.getElementById('inp').addEventListener('keydown',e=>{if(e.key==='Enter')guess();});
restart();
""";
        return page(name, html, js);
    }

    // ------------------------------------------------------------------ stopwatch
    private static String stopwatch(String name) {
        // The stopwatch display starts at zero. The go button's label switches between start, stop
        // and resume.
        String html = """
<h1>⏱️ %s</h1><div class="sub">ساعة توقيت بالميلي ثانية</div>
<div class="card"><div class="big" id="t" dir="ltr">00:00.00</div>
<div class="row"><button id="go" onclick="toggle()">بدا</button>
<button class="ghost" onclick="lap()">دورة</button>
<button class="ghost" onclick="reset()">صفّر</button></div></div>
<div id="laps"></div>
""".formatted(HtmlUtil.escape(name));
        // elapsed holds the time from earlier running spans, and now() adds the current span only
        // while timer is set. A pause folds the span into elapsed, and resuming resets start. fmt
        // splits milliseconds: 75430 ms gives m=1, s=15 and c=43, shown as 01:15.43. The display
        // redraws every 31 ms while running. A lap is ignored before the first start, and laps are
        // prepended so the newest is on top. reset clears the interval whether or not it is
        // running.
        String js = """
let start=0,elapsed=0,timer=null,lapN=0;
function fmt(ms){const m=Math.floor(ms/60000),s=Math.floor(ms%60000/1000),c=Math.floor(ms%1000/10);
 return String(m).padStart(2,'0')+':'+String(s).padStart(2,'0')+'.'+String(c).padStart(2,'0');}
function now(){return elapsed+(timer?Date.now()-start:0);}
function draw(){document.getElementById('t').textContent=fmt(now());}
function toggle(){const b=document.getElementById('go');
 if(timer){elapsed=now();clearInterval(timer);timer=null;b.textContent='كمل';}
 else{start=Date.now();timer=setInterval(draw,31);b.textContent='وقف';}draw();}
function lap(){if(!timer&&elapsed===0)return;lapN++;
 const d=document.createElement('div');d.className='item';
 d.innerHTML='<span>دورة '+lapN+'</span><b dir="ltr">'+fmt(now())+'</b>';
 document.getElementById('laps').prepend(d);}
function reset(){clearInterval(timer);timer=null;elapsed=0;lapN=0;
 document.getElementById('laps').innerHTML='';
 document.getElementById('go').textContent='بدا';draw();}
draw();
""";
        return page(name, html, js);
    }

    // ------------------------------------------------------------------ currency
    private static String currency(String name) {
        // The two rate fields are editable, with the defaults given in the value attributes.
        String html = """
<h1>💱 %s</h1><div class="sub">حول بين الدرهم واليورو والدولار (أثمنة تقريبية قابلة للتعديل)</div>
<div class="card">
<label>المبلغ</label><input id="amt" type="number" inputmode="decimal" value="100">
<label>من</label><select id="from"><option value="MAD">درهم مغربي</option><option value="EUR">أورو</option><option value="USD">دولار</option></select>
<label>إلى</label><select id="to"><option value="EUR">أورو</option><option value="MAD">درهم مغربي</option><option value="USD">دولار</option></select>
<div class="big" id="res">—</div>
<label>1 أورو = ؟ درهم</label><input id="eurRate" type="number" step="0.01" value="10.8">
<label>1 دولار = ؟ درهم</label><input id="usdRate" type="number" step="0.01" value="10.0">
</div>
""".formatted(HtmlUtil.escape(name));
        // Every conversion goes through the dirham as a pivot. The amount is multiplied by the
        // source rate and divided by the target rate. Example: 100 EUR to USD at 10.8 and 10 gives
        // 1080 MAD, then 108.00 USD. An empty or zero rate field falls back to its default through
        // ||. conv reruns on input in any of the five fields and once at load.
        String js = """
function rate(c){if(c==='MAD')return 1;
 if(c==='EUR')return parseFloat(document.getElementById('eurRate').value)||10.8;
 return parseFloat(document.getElementById('usdRate').value)||10;}
function conv(){const a=parseFloat(document.getElementById('amt').value)||0;
 const mad=a*rate(document.getElementById('from').value);
 const out=mad/rate(document.getElementById('to').value);
 document.getElementById('res').textContent=out.toFixed(2)+' '+document.getElementById('to').value;}
['amt','from','to','eurRate','usdRate'].forEach(id=>
 document.getElementById(id).addEventListener('input',conv));
conv();
""";
        return page(name, html, js);
    }

    // --------------------------------------------------------------------- notes
    private static String notes(String name) {
        // The title and text fields feed add, and the saved notes are listed below as cards.
        String html = """
<h1>📝 %s</h1><div class="sub">ملاحظاتك محفوظة في هاتفك</div>
<div class="card"><input id="title" placeholder="العنوان">
<textarea id="text" rows="4" placeholder="كتب الملاحظة هنا..."></textarea>
<button style="width:100%%" onclick="add()">حفظ الملاحظة</button></div>
<div id="list"></div>
""".formatted(HtmlUtil.escape(name));
        // Notes are {t, x} pairs stored under 'notes'. add refuses only when both title and text
        // are empty after trimming. A note without a title is shown with a placeholder heading,
        // and the newest note comes first.
        String js = """
let notes=JSON.parse(localStorage.getItem('notes')||'[]');
function save(){localStorage.setItem('notes',JSON.stringify(notes));render();}
function render(){const l=document.getElementById('list');l.innerHTML='';
 notes.forEach((n,i)=>{const d=document.createElement('div');d.className='card';
  const h=document.createElement('b');h.textContent=n.t||'بلا عنوان';
  const p=document.createElement('p');p.textContent=n.x;p.style.color='#d1d5db';
  const del=document.createElement('button');del.className='del';del.textContent='حذف';
  del.onclick=()=>{notes.splice(i,1);save();};
  d.append(h,p,del);l.appendChild(d);});
 if(!notes.length)l.innerHTML='<div class="card" style="text-align:center;color:#9ca3af">ما كاينة حتى ملاحظة</div>';}
function add(){const t=document.getElementById('title').value.trim();
 const x=document.getElementById('text').value.trim();if(!t&&!x)return;
 notes.unshift({t:t,x:x});document.getElementById('title').value='';
 document.getElementById('text').value='';save();}
render();
""";
        return page(name, html, js);
    }

    // ------------------------------------------------------------------- counter
    private static String counter(String name) {
        // The large button increments. The smaller buttons decrement or reset.
        String html = """
<h1>📿 %s</h1><div class="sub">عداد بسيط، ورك على الزر الكبير</div>
<div class="card"><div class="big" id="n">0</div>
<button style="width:100%%;padding:26px;font-size:24px" onclick="inc()">+1</button>
<div class="row" style="margin-top:10px">
<button class="ghost" onclick="dec()">-1</button>
<button class="ghost" onclick="reset()">صفّر</button></div></div>
""".formatted(HtmlUtil.escape(name));
        // The count is read from storage once. draw writes it back on every change, so the value
        // survives reloads. dec stops at 0, and inc vibrates only where navigator.vibrate exists.
        String js = """
let n=parseInt(localStorage.getItem('count')||'0');
function draw(){document.getElementById('n').textContent=n;
 localStorage.setItem('count',String(n));}
function inc(){n++;if(navigator.vibrate)navigator.vibrate(20);draw();}
function dec(){n=Math.max(0,n-1);draw();}
function reset(){n=0;draw();}
draw();
""";
        return page(name, html, js);
    }

    // ------------------------------------------------------------------ expenses
    private static String expenses(String name) {
        // The total line sits inside the input card and is rewritten on each render.
        String html = """
<h1>💰 %s</h1><div class="sub">سجل مصاريفك وشوف المجموع</div>
<div class="card"><input id="what" placeholder="على شنو صرفتي؟">
<input id="amt" type="number" inputmode="decimal" placeholder="المبلغ بالدرهم">
<button style="width:100%%" onclick="add()">زيد المصروف</button>
<div class="big" id="total">0 درهم</div></div>
<div id="list"></div>
""".formatted(HtmlUtil.escape(name));
        // Each expense is {t, a}, with a as a parsed number. The sum is recomputed from the whole
        // array on every render, not kept as running state, so deletions lower it correctly. add
        // requires a description and a numeric amount.
        String js = """
let items=JSON.parse(localStorage.getItem('expenses')||'[]');
function save(){localStorage.setItem('expenses',JSON.stringify(items));render();}
function render(){const l=document.getElementById('list');l.innerHTML='';let sum=0;
 items.forEach((it,i)=>{sum+=it.a;const d=document.createElement('div');d.className='item';
  const s=document.createElement('span');s.textContent=it.t;
  const b=document.createElement('b');b.textContent=it.a+' درهم';
  const del=document.createElement('button');del.className='del';del.textContent='حذف';
  del.onclick=()=>{items.splice(i,1);save();};
  d.append(s,b,del);l.appendChild(d);});
 document.getElementById('total').textContent=sum.toFixed(2)+' درهم';}
function add(){const t=document.getElementById('what').value.trim();
 const a=parseFloat(document.getElementById('amt').value);
 if(!t||isNaN(a))return;items.unshift({t:t,a:a});
 document.getElementById('what').value='';document.getElementById('amt').value='';save();}
render();
""";
        return page(name, html, js);
    }

    // -------------------------------------------------------------------- generic
    private static String generic(String name, String subtitle) {
        // The subtitle is the raw name passed to build, escaped here, with null shown as an empty
        // string.
        String html = """
<h1>✨ %s</h1><div class="sub">%s</div>
<div class="card"><p style="color:#d1d5db;line-height:1.8">هذا تطبيقك الجديد. زيد عناصر، احفظها في هاتفك، واحذف اللي ما بغيتيش.</p>
<input id="inp" placeholder="كتب شي حاجة هنا">
<button style="width:100%%" onclick="add()">زيد</button></div>
<div id="list"></div>
""".formatted(HtmlUtil.escape(name), HtmlUtil.escape(subtitle == null ? "" : subtitle));
        String js = """
let items=JSON.parse(localStorage.getItem('items')||'[]');
function save(){localStorage.setItem('items',JSON.stringify(items));render();}
function render(){const l=document.getElementById('list');l.innerHTML='';
 items.forEach((t,i)=>{const d=document.createElement('div');d.className='item';
  const s=document.createElement('span');s.textContent=t;
  const del=document.createElement('button');del.className='del';del.textContent='حذف';
  del.onclick=()=>{items.splice(i,1);save();};
  d.append(s,del);l.appendChild(d);});}
function add(){const v=document.getElementById('inp').value.trim();if(!v)return;
 items.unshift(v);document.getElementById('inp').value='';save();}
document.getElementById('inp').addEventListener('keydown',e=>{if(e.key==='Enter')add();});
render();
""";
        return page(name, html, js);
    }
}
