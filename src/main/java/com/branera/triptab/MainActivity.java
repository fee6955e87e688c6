/*
 * A single Android activity that builds its whole UI in code and shows one of four tabs (ledger,
 * settle, people, overview) in a scrolling content area, chosen by the screen field. Every screen
 * reads straight from the TripDb created in onCreate. Each edit writes to that database and then
 * calls render, which clears the content area and rebuilds it. Money is handled as long cents: an
 * expense is converted into the ledger currency once, when it is saved, while repayment and
 * summary figures are converted from cached rates each time they are shown. On resume the activity
 * pulls ChatSync updates at most once per 30 seconds and refreshes FX rates, redrawing screens
 * that show money.
 */
package com.branera.triptab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity {
  /**
   * screen holds the key of the current tab, and render falls back to the ledger for any other
   * value. lastSync holds epoch milliseconds of the last automatic sync attempt; it starts at 0,
   * so the first onResume always syncs.
   */
  TripDb db; LinearLayout root, content, bottom; String screen = "ledger"; long lastSync = 0;
  final int WHITE=Color.rgb(239,247,250), MUTED=Color.rgb(151,171,181), ACCENT=Color.rgb(86,230,193), BG=Color.rgb(8,16,24), CARD=Color.rgb(20,32,42);
  final String[] CATS = {"Groceries","Food","Drinks","Gas","Rent","Transport","Activities","Tickets","Other"};

  @Override public void onCreate(Bundle b){
    super.onCreate(b); db=new TripDb(this);
    getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); buildShell(); render();
    // The welcome step runs only when the stored flag reads "0". It is posted 300 ms later rather
    // than run inline, and it writes "1", so later launches skip it.
    if("0".equals(db.setting("setup_done","1"))) new Handler().postDelayed(this::welcome,300);
  }
  @Override protected void onResume(){
    super.onResume();
    // A resume within 30,000 ms of the last attempt skips the sync. lastSync is stamped before the
    // callback arrives, so a failed sync also starts a new 30-second window. The list is only
    // redrawn when at least one update was applied.
    if(System.currentTimeMillis()-lastSync>30000){ lastSync=System.currentTimeMillis(); ChatSync.sync(this,db,(n,e)->{ if(n>0){ toast(n+" ChatGPT update"+(n==1?"":"s")+" applied"); render(); } }); }
    // The redraw happens only if the ledger, settle or overview tab is showing when the refresh
    // finishes.
    CurrencyFx.refreshIfStale(db,()->{ if(screen.equals("ledger")||screen.equals("settle")||screen.equals("overview")) render(); });
  }

  void buildShell(){
    // root stacks the header, a weighted scroll area and the bottom tab bar. content and bottom
    // must be assigned here before render can draw anything.
    root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setFitsSystemWindows(true); root.setPadding(Ui.dp(this,14),Ui.dp(this,10),Ui.dp(this,14),Ui.dp(this,8)); setContentView(root);
    LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(0,0,0,Ui.dp(this,8));
    // The title is tagged "tripTitle" so render can find it by tag and refresh the trip name
    // without keeping a field for it.
    LinearLayout head=new LinearLayout(this);head.setOrientation(LinearLayout.VERTICAL);TextView eye=Ui.text(this,"TRIPTAB",12,ACCENT);eye.setTypeface(null,Typeface.BOLD);TextView title=Ui.text(this,db.tripName(),25,WHITE);title.setTag("tripTitle");head.addView(eye);head.addView(title);head.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
    Button sync=mini("↻");sync.setOnClickListener(v->syncNow());Button info=mini("i");info.setOnClickListener(v->showInfo());Button set=mini("⚙");set.setOnClickListener(v->settings());header.addView(head);header.addView(sync);header.addView(info);header.addView(set);root.addView(header);
    // A height of 0 with weight 1 makes the scroll view fill all the space left between the header
    // and the tab bar.
    ScrollView sv=new ScrollView(this);sv.setFillViewport(true);content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(0,Ui.dp(this,4),0,Ui.dp(this,12));sv.addView(content);root.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    bottom=new LinearLayout(this);bottom.setGravity(Gravity.CENTER);bottom.setPadding(0,Ui.dp(this,5),0,0);String[][] tabs={{"ledger","Ledger"},{"settle","Settle"},{"people","People"},{"overview","Overview"}};
    // Each button captures its own pair, stores t[0] as the screen and re-renders. Equal weights
    // split the bar's width into four.
    for(String[] t:tabs){Button bt=Ui.button(this,t[1]);bt.setTextSize(12);bt.setOnClickListener(v->{screen=t[0];render();});bottom.addView(bt,new LinearLayout.LayoutParams(0,Ui.dp(this,48),1));}root.addView(bottom);
  }
  /**
   * Header buttons get a fixed 46×42 dp size and a 5 dp left margin so they sit in a spaced row
   * beside the title.
   */
  Button mini(String s){Button b=Ui.button(this,s);b.setTextSize(16);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(Ui.dp(this,46),Ui.dp(this,42));p.setMargins(Ui.dp(this,5),0,0,0);b.setLayoutParams(p);return b;}
  void welcome(){ db.setSetting("setup_done","1"); }

  /**
   * render does nothing until buildShell has set content. It removes every view first, so each
   * call builds the screen from fresh database reads.
   */
  void render(){ if(content==null)return; content.removeAllViews(); TextView tagTitle=(TextView)findViewByTag(root,"tripTitle"); if(tagTitle!=null)tagTitle.setText(db.tripName()); switch(screen){ case "settle":renderSettle();break; case "people":renderPeople();break; case "overview":renderOverview();break; default:renderLedger(); }}
  /**
   * The search is depth-first and returns the first match in child order, or null if none matches.
   * The tag must be non-null because tag.equals is called on it.
   */
  View findViewByTag(ViewGroup g,Object tag){for(int i=0;i<g.getChildCount();i++){View v=g.getChildAt(i);if(tag.equals(v.getTag()))return v;if(v instanceof ViewGroup){View d=findViewByTag((ViewGroup)v,tag);if(d!=null)return d;}}return null;}

  void renderLedger(){
    LinearLayout hero=new LinearLayout(this);hero.setOrientation(LinearLayout.VERTICAL);hero.setPadding(Ui.dp(this,18),Ui.dp(this,16),Ui.dp(this,18),Ui.dp(this,16));hero.setBackground(Ui.bg(Color.rgb(17,50,56),Ui.dp(this,22)));
    TextView l=Ui.text(this,"TOTAL SPENT",12,MUTED);TextView total=Ui.text(this,homeMoney(db.totalSpent()),30,WHITE);total.setTypeface(null,Typeface.BOLD);TextView fx=Ui.text(this,fxSummary(db.totalSpent()),12,MUTED);fx.setPadding(0,Ui.dp(this,5),0,0);hero.addView(l);hero.addView(total);hero.addView(fx);content.addView(hero);
    Button add=Ui.button(this,"＋ Add expense");add.setTextColor(Color.rgb(7,28,31));add.setBackground(Ui.bg(ACCENT,Ui.dp(this,18)));LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,52));pp.setMargins(0,Ui.dp(this,12),0,Ui.dp(this,14));add.setLayoutParams(pp);add.setOnClickListener(v->addExpense());content.addView(add);
    List<TripDb.Expense> all=db.expenses();
    if(all.isEmpty()) content.addView(Ui.card(this,"No expenses yet",""));
    // Each card shows the amount in its original currency, not the converted ledger value. A long
    // press asks for confirmation, then deletes the expense and redraws.
    for(TripDb.Expense e:all){String payer=personName(e.payerId);int n=db.participants(e.id).size();TextView c=Ui.card(this,e.title+"   "+formatCents(e.originalCents,e.originalCurrency),e.category+"  •  "+payer+" paid  •  "+n+" participant"+(n==1?"":"s"));c.setOnLongClickListener(v->{new AlertDialog.Builder(this).setTitle("Delete expense?").setMessage(e.title+" — "+formatCents(e.originalCents,e.originalCurrency)).setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->{db.deleteExpense(e.id);render();}).show();return true;});content.addView(c);}    
  }

  void addExpense(){
    List<TripDb.Person> people=db.people(); if(people.isEmpty()){toast("Add people first");return;}
    LinearLayout box=dialogBox(); EditText desc=Ui.input(this,"What was it? e.g. Groceries"); EditText amount=Ui.input(this,"Total amount"); amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // The currency spinner starts on the local currency. Payer names are filled in the same order
    // as people, so a spinner position indexes people directly.
    Spinner cur=spinner(CurrencyFx.CODES); select(cur,db.localCurrency()); Spinner cat=spinner(CATS); String[] names=new String[people.size()]; for(int i=0;i<names.length;i++)names[i]=people.get(i).name; Spinner payer=spinner(names);
    // selected starts all true and is shared with the multi-choice dialog, which writes each tick
    // into it. After Done the button shows the count, so ticking 2 of 3 people shows
    // "Participants: 2".
    boolean[] selected=new boolean[people.size()]; Arrays.fill(selected,true); Button who=Ui.button(this,"Participants: all "+names.length); who.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Who was included?").setMultiChoiceItems(names,selected,(d,i,c)->selected[i]=c).setPositiveButton("Done",(d,w)->{int n=0;for(boolean b:selected)if(b)n++;who.setText("Participants: "+n);}).show());
    box.addView(desc);box.addView(amount);box.addView(label("Currency"));box.addView(cur);box.addView(label("Category"));box.addView(cat);box.addView(label("Who paid?"));box.addView(payer);box.addView(who);
    // Save gets a null listener here so that onShow can replace it. Because of that, invalid input
    // leaves the dialog open instead of dismissing it.
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Add expense").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();
    // A comma is read as a decimal point, so "12,50" parses to 12.5 and rounds to 1250 cents. A
    // value of zero or below throws and shows the amount toast. An empty description falls back to
    // the category name. Save is disabled while converting and re-enabled if no rate is available.
    // Payer and category are read from the spinners when the conversion callback runs, and the
    // converted amount is stored in db.currency().
    dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{double value=Double.parseDouble(amount.getText().toString().replace(',','.'));if(value<=0)throw new Exception();List<Long> parts=new ArrayList<>();for(int i=0;i<selected.length;i++)if(selected[i])parts.add(people.get(i).id);if(parts.isEmpty()){toast("Choose at least one participant");return;}String typed=desc.getText().toString().trim();String title=typed.isEmpty()?CATS[cat.getSelectedItemPosition()]:typed;String originalCurrency=(String)cur.getSelectedItem();long original=Math.round(value*100.0);Button save=dialog.getButton(AlertDialog.BUTTON_POSITIVE);save.setEnabled(false);save.setText("Converting…");CurrencyFx.convertAsync(db,original,originalCurrency,db.currency(),(converted,err)->{if(err!=null){toast("No FX rate available — connect once to refresh rates");save.setEnabled(true);save.setText("Save");return;}db.addExpense(title,original,originalCurrency,converted,people.get(payer.getSelectedItemPosition()).id,CATS[cat.getSelectedItemPosition()],parts);dialog.dismiss();render();});}catch(Exception e){toast("Enter a valid amount");}}));dialog.show();
  }

  /**
   * The spinner starts on the saved settlement currency; setSelection(i,false) selects it without
   * animating.
   */
  void renderSettle(){LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);TextView h=Ui.text(this,"Settle up",24,WHITE);h.setTypeface(null,Typeface.BOLD);head.addView(h,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));Spinner settleCur=spinner(CurrencyFx.CODES);select(settleCur,db.settlementCurrency());head.addView(settleCur,new LinearLayout.LayoutParams(Ui.dp(this,118),Ui.dp(this,48)));content.addView(head);
    // The listener can also fire for the preselected item. The equality check makes that case a
    // no-op, so render does not loop by rebuilding the spinner endlessly.
    settleCur.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){String code=CurrencyFx.CODES[i];if(!code.equals(db.settlementCurrency())){db.setSetting("settlement_currency",code);render();}}public void onNothingSelected(AdapterView<?> p){}});
    // Each settlement carries from and to ids and an amount in ledger cents, which settleMoney
    // converts for display.
    List<DebtEngine.Settlement> plan=DebtEngine.simplify(db); if(plan.isEmpty())content.addView(Ui.card(this,"All settled 🎉",""));
    // Confirming records the exact ledger-cent amountCents, not the converted or rounded figure
    // shown on the row.
    for(DebtEngine.Settlement s:plan){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(Ui.dp(this,14),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12));row.setBackground(Ui.bg(CARD,Ui.dp(this,18)));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(0,0,0,Ui.dp(this,10));row.setLayoutParams(lp);row.addView(Ui.text(this,personName(s.fromId)+" → "+personName(s.toId)+"\n"+settleMoney(s.amountCents),16,WHITE),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));Button paid=Ui.button(this,"Paid ✓");paid.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Mark paid?").setMessage(personName(s.fromId)+" → "+personName(s.toId)+"  "+settleMoney(s.amountCents)).setNegativeButton("Cancel",null).setPositiveButton("Yes",(d,w)->{db.addPayment(s.fromId,s.toId,s.amountCents);render();}).show());row.addView(paid,new LinearLayout.LayoutParams(Ui.dp(this,92),Ui.dp(this,44)));content.addView(row);}    
    // Payment history is listed in the ledger currency.
    if(!db.payments().isEmpty()){TextView hist=Ui.text(this,"Payment history",18,WHITE);hist.setPadding(0,Ui.dp(this,10),0,Ui.dp(this,8));content.addView(hist);for(TripDb.Payment p:db.payments())content.addView(Ui.card(this,personName(p.fromId)+" paid "+personName(p.toId),homeMoney(p.amountCents)+"  •  settled"));}}

  // Balances within one cent either way count as settled.
  void renderPeople(){TextView h=Ui.text(this,"People  ·  "+db.people().size(),24,WHITE);h.setTypeface(null,Typeface.BOLD);content.addView(h);Button add=Ui.button(this,"＋ Add person");add.setOnClickListener(v->editPerson(null));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,48));p.setMargins(0,Ui.dp(this,8),0,Ui.dp(this,12));add.setLayoutParams(p);content.addView(add);Map<Long,Long>bal=DebtEngine.balances(db);for(TripDb.Person pp:db.people()){long n=bal.getOrDefault(pp.id,0L);String t=n>1?"is owed "+settleMoney(n):n<-1?"owes "+settleMoney(-n):"settled";TextView c=Ui.card(this,pp.name,t);c.setOnClickListener(v->editPerson(pp));content.addView(c);}}
  /**
   * A null person means add, otherwise rename. An empty name closes the dialog without saving. The
   * Delete button gets its listener only after show, so the edit dialog stays open behind the
   * confirmation. It closes only when deletePerson returns true; otherwise a toast explains the
   * refusal.
   */
  void editPerson(TripDb.Person existing){EditText name=Ui.input(this,"Name");if(existing!=null)name.setText(existing.name);AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(existing==null?"Add person":"Edit person").setView(name).setNegativeButton("Cancel",null).setPositiveButton("Save",(d,w)->{String n=name.getText().toString().trim();if(n.isEmpty())return;if(existing==null)db.addPerson(n);else db.renamePerson(existing.id,n);render();});if(existing!=null)b.setNeutralButton("Delete",null);AlertDialog dialog=b.create();dialog.show();if(existing!=null){Button del=dialog.getButton(AlertDialog.BUTTON_NEUTRAL);if(del!=null)del.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Delete "+existing.name+"?").setMessage("Only available before they are used in the ledger.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->{if(db.deletePerson(existing.id)){dialog.dismiss();render();}else toast("This person is already part of the ledger");}).show());}}

  /**
   * Category totals are shown in the ledger currency. Balances use the same one-cent threshold as
   * the People tab, with a sign in front of the repayment-currency amount.
   */
  void renderOverview(){content.addView(Ui.card(this,"Trip total",homeMoney(db.totalSpent())+"\n"+fxSummary(db.totalSpent())));Map<String,Long>cats=db.categoryTotals();if(cats.isEmpty())content.addView(Ui.card(this,"Overview",""));else{TextView h=Ui.text(this,"By category",19,WHITE);content.addView(h);for(Map.Entry<String,Long>e:cats.entrySet())content.addView(Ui.card(this,e.getKey(),homeMoney(e.getValue())));}TextView b=Ui.text(this,"Balances · "+db.settlementCurrency(),19,WHITE);b.setPadding(0,Ui.dp(this,10),0,0);content.addView(b);Map<Long,Long>bal=DebtEngine.balances(db);for(TripDb.Person p:db.people()){long n=bal.getOrDefault(p.id,0L);content.addView(Ui.card(this,p.name,n>1?"+"+settleMoney(n):n<-1?"−"+settleMoney(-n):"Settled"));}}

  /**
   * Each currency spinner starts on its saved value, and the checkbox mirrors the stored round-up
   * flag.
   */
  void settings(){LinearLayout box=dialogBox();EditText name=Ui.input(this,"Trip name");name.setText(db.tripName());Spinner cur=spinner(CurrencyFx.CODES);select(cur,db.currency());Spinner local=spinner(CurrencyFx.CODES);select(local,db.localCurrency());Spinner settlement=spinner(CurrencyFx.CODES);select(settlement,db.settlementCurrency());CheckBox round=new CheckBox(this);round.setText("Round repayments up");round.setTextColor(WHITE);round.setChecked(db.roundUp());box.addView(name);box.addView(label("Ledger currency"));box.addView(cur);box.addView(label("Local / spending currency"));box.addView(local);box.addView(label("Repayment currency"));box.addView(settlement);box.addView(round);
    // Refresh rates clears fx_last_refresh before calling refreshIfStale. The app update check
    // reports through toast.
    Button sync=Ui.button(this,"Sync ChatGPT changes");sync.setOnClickListener(v->syncNow());Button rates=Ui.button(this,"Refresh exchange rates");rates.setOnClickListener(v->{db.setSetting("fx_last_refresh","0");CurrencyFx.refreshIfStale(db,()->{toast("Exchange rates refreshed");render();});});Button update=Ui.button(this,"Check for app update");update.setOnClickListener(v->UpdateManager.check(this,true,this::toast));box.addView(sync);box.addView(rates);box.addView(update);
    // A blank trip name is saved as "Our Trip". The ledger currency can change only while
    // totalSpent is 0, because stored converted amounts are in the old currency. The other
    // settings are written regardless, and rates go through the same reset-and-refresh step as the
    // button.
    new AlertDialog.Builder(this).setTitle("Settings").setView(box).setNegativeButton("Close",null).setPositiveButton("Save",(d,w)->{db.setSetting("trip_name",name.getText().toString().trim().isEmpty()?"Our Trip":name.getText().toString().trim());String newBase=(String)cur.getSelectedItem();if(db.totalSpent()!=0&&!newBase.equals(db.currency()))toast("Ledger currency is locked after the first expense");else db.setSetting("currency",newBase);db.setSetting("local_currency",(String)local.getSelectedItem());db.setSetting("settlement_currency",(String)settlement.getSelectedItem());db.setSetting("round_up",round.isChecked()?"1":"0");db.setSetting("fx_last_refresh","0");CurrencyFx.refreshIfStale(db,this::render);render();}).show();}
  /**
   * Any error shows the offline toast, and the screen is redrawn whether or not the sync
   * succeeded.
   */
  void syncNow(){toast("Syncing…");ChatSync.sync(this,db,(n,e)->{toast(e!=null?"Offline — local data is safe":n==0?"Synced":"Applied "+n+" update"+(n==1?"":"s"));render();});}
  void showInfo(){new AlertDialog.Builder(this).setTitle("TripTab ⓘ").setMessage("Expenses stay in their original currency. TripTab stores the converted ledger value when you add them, then can show repayments in another currency. FX rates refresh automatically and the last rates remain available offline. Rounded repayments clear the exact debt, so no tiny balance is left behind.").setPositiveButton("Got it",null).show();}
  LinearLayout dialogBox(){LinearLayout b=new LinearLayout(this);b.setOrientation(LinearLayout.VERTICAL);b.setPadding(Ui.dp(this,18),Ui.dp(this,5),Ui.dp(this,18),0);return b;}
  TextView label(String s){TextView t=Ui.text(this,s,12,MUTED);t.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,3));return t;}
  /**
   * Only the closed spinner view is restyled with white text and padding; dropdown rows keep the
   * platform layout.
   */
  Spinner spinner(String[] items){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,items){public View getView(int p,View cv,ViewGroup pa){TextView v=(TextView)super.getView(p,cv,pa);v.setTextColor(WHITE);v.setPadding(Ui.dp(MainActivity.this,12),Ui.dp(MainActivity.this,10),Ui.dp(MainActivity.this,12),Ui.dp(MainActivity.this,10));return v;}});return s;}
  /**
   * Matching ignores case. If no item matches, the current selection is left as it is.
   */
  void select(Spinner s,String value){for(int i=0;i<s.getCount();i++){if(String.valueOf(s.getItemAtPosition(i)).equalsIgnoreCase(value)){s.setSelection(i,false);return;}}}
  /**
   * Linear scan of db.people() on every call. An id with no matching person shows "Unknown".
   */
  String personName(long id){for(TripDb.Person p:db.people())if(p.id==id)return p.name;return "Unknown";}
  String homeMoney(long c){return formatCents(c,db.currency());}
  /**
   * Locale.US keeps a dot as the decimal separator: 1250 with "EUR" gives "12.50 EUR", and -1250
   * gives "-12.50 EUR".
   */
  String formatCents(long c,String code){return String.format(Locale.US,"%.2f %s",c/100.0,code);}
  /**
   * The four target codes are fixed. A code with no cached rate shows as "— CODE" instead of an
   * amount.
   */
  String fxSummary(long cents){StringBuilder out=new StringBuilder();for(String code:new String[]{"SEK","DKK","EUR","USD"}){if(out.length()>0)out.append("  ·  ");long converted=convertCached(cents,db.currency(),code);out.append(converted<0?"— "+code:formatCents(converted,code));}return out.toString();}
  /**
   * Returns -1 as a "no rate" marker when the cached rate is zero or below.
   */
  long convertCached(long cents,String from,String to){double rate=CurrencyFx.cachedRate(db,from,to);return rate<=0?-1:CurrencyFx.convertCents(cents,rate);}    
  /**
   * With no cached rate, the amount falls back to ledger-currency text. With round-up on, the
   * result of roundUpWhole is shown as whole units: 1300 cents in SEK reads "13 SEK".
   */
  String settleMoney(long cents){String code=db.settlementCurrency();long converted=convertCached(cents,db.currency(),code);if(converted<0)return homeMoney(cents);if(db.roundUp())converted=CurrencyFx.roundUpWhole(converted);return db.roundUp()?String.format(Locale.US,"%d %s",converted/100,code):formatCents(converted,code);}
  void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}}
