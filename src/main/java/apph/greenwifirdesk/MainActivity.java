/*
 * Turns the activity into a remote keyboard and mouse for a PC reached at strHostDest on port
 * 8089, with each action sent as a one-line GET-style request on its own socket and thread through
 * CmdTh. Key buttons send CMD=KEYBOARDK with a scanc value, and touches on the image view send
 * CMD=MOUSEMOVE with the touch position plus optional click flags. The Start menu asks for the
 * host and then launches a loop that fetches CMD=SCREENS every three seconds and shows the reply
 * as a bitmap. The state shared across these paths is strHostDest, read by every sender thread;
 * clickbtn and upbtn, set by the menu and read by the touch listener; and ishold with holdtmp,
 * where key presses made while hold is on are queued with &hold=1 and sent again when Hold is next
 * selected.
 */
package apph.greenwifirdesk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "GreenWifiRDesk";
    /**
     * Flags appended to a touch's first MOUSEMOVE, and only when greater than zero; -1 means a
     * touch just moves the pointer.
     */
    public int clickbtn=-1;
    /**
     * Flags for a second MOUSEMOVE at the same position sent 500 ms after the first, and only when
     * greater than zero.
     */
    public int upbtn=-1;

    boolean isserverstop=true;
    /**
     * Read by each sender thread when it opens its socket, so a new host from the dialog applies
     * only to connections opened afterwards.
     */
    public String strHostDest = "192.168.43.104";
    boolean ishold=false;
    /**
     * Filled by the key click handlers and drained by the Hold menu item; all of these run on the
     * UI thread in the shown code.
     */
    List<String> holdtmp = new LinkedList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdView mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);

        // Binds every key button and the touch listener; it runs again after each screenshot
        // arrives.
        refreshUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater me=getMenuInflater();
        me.inflate(R.menu.menu,menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        if (id == R.id.mnuStart) {
            // Each OK in the dialog starts another screen loop thread, so confirming twice runs
            // two loops side by side.
            this.startMainThDialog();
        } else if(id == R.id.mnuLeftClick){
            // mouse flags sent to the PC with the touch position
            clickbtn=32771;
            upbtn=32773;
        } else if(id == R.id.mnuRightClick){
            // Same scheme as left click: a touch sends the press value at once and the release
            // value 500 ms later.
            clickbtn=32777;
            upbtn=32785;
        } else if(id == R.id.mnuHold){
            // The queue is replayed on every selection of Hold, whichever way the toggle goes.
            ishold=!ishold;
            //send tmp
             if(holdtmp.size()>0){
                 // Each queued command gets its own thread with no delay, so the order in which
                 // they reach the PC is not fixed; clearing afterwards makes each one go out once.
                 for(String s:holdtmp){
                     Thread nt = new Thread(new CmdTh(s,0));
                     nt.start();
                 }
                 holdtmp.clear();
             }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Calling this again gives each view a fresh listener object; the listeners keep no state of
     * their own, so nothing is lost.
     */
    public void refreshUI(){

      ((Button)findViewById(R.id.btnQ)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Same request BtnOnclickListener builds; the scanc value is sent as written.
                String str = "CMD=KEYBOARDK&scanc=16";
                Thread nt = new Thread( new CmdTh(str,0));
                nt.start();
                // Recorded after sending, so a key pressed while hold is on reaches the PC now and
                // once more on replay.
                if(ishold) holdtmp.add(str + "&hold=1");
            }
        });
        ((Button)findViewById(R.id.btnW)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                String str = "CMD=KEYBOARDK&scanc=17";
                Thread nt = new Thread( new CmdTh(str,0));
                nt.start();
                if(ishold) holdtmp.add(str + "&hold=1");
            }
        });
        ((Button)findViewById(R.id.btnE)).setOnClickListener(new BtnOnclickListener("E","18"));
        ((Button)findViewById(R.id.btnR)).setOnClickListener(new BtnOnclickListener("R","19"));
        ((Button)findViewById(R.id.btnT)).setOnClickListener(new BtnOnclickListener("T","20"));
        ((Button)findViewById(R.id.btnY)).setOnClickListener(new BtnOnclickListener("Y","21"));
        ((Button)findViewById(R.id.btnU)).setOnClickListener(new BtnOnclickListener("U","22"));
        ((Button)findViewById(R.id.btnI)).setOnClickListener(new BtnOnclickListener("I","23"));
        ((Button)findViewById(R.id.btnO)).setOnClickListener(new BtnOnclickListener("O","24"));
        ((Button)findViewById(R.id.btnP)).setOnClickListener(new BtnOnclickListener("P","25"));
        ((Button)findViewById(R.id.btnA)).setOnClickListener(new BtnOnclickListener("A","30"));
        ((Button)findViewById(R.id.btnS)).setOnClickListener(new BtnOnclickListener("S","31"));
        ((Button)findViewById(R.id.btnD)).setOnClickListener(new BtnOnclickListener("D","32"));
        ((Button)findViewById(R.id.btnF)).setOnClickListener(new BtnOnclickListener("F","33"));
        ((Button)findViewById(R.id.btnG)).setOnClickListener(new BtnOnclickListener("G","34"));
        ((Button)findViewById(R.id.btnH)).setOnClickListener(new BtnOnclickListener("H","35"));
        ((Button)findViewById(R.id.btnJ)).setOnClickListener(new BtnOnclickListener("J","36"));
        ((Button)findViewById(R.id.btnK)).setOnClickListener(new BtnOnclickListener("K","37"));
        ((Button)findViewById(R.id.btnL)).setOnClickListener(new BtnOnclickListener("L","38"));
        ((Button)findViewById(R.id.btnA2_1)).setOnClickListener(new BtnOnclickListener("a2_1","39"));
        ((Button)findViewById(R.id.btnZ)).setOnClickListener(new BtnOnclickListener("Z","44"));
        ((Button)findViewById(R.id.btnX)).setOnClickListener(new BtnOnclickListener("X","45"));
        ((Button)findViewById(R.id.btnC)).setOnClickListener(new BtnOnclickListener("C","46"));
        ((Button)findViewById(R.id.btnV)).setOnClickListener(new BtnOnclickListener("V","47"));
        ((Button)findViewById(R.id.btnB)).setOnClickListener(new BtnOnclickListener("B","48"));
        ((Button)findViewById(R.id.btnN)).setOnClickListener(new BtnOnclickListener("N","49"));
        ((Button)findViewById(R.id.btnM)).setOnClickListener(new BtnOnclickListener("M","50"));
        ((Button)findViewById(R.id.btnA3_1)).setOnClickListener(new BtnOnclickListener(",","51"));
        ((Button)findViewById(R.id.btnA3_2)).setOnClickListener(new BtnOnclickListener(".","52"));
        ((Button)findViewById(R.id.btnA3_3)).setOnClickListener(new BtnOnclickListener("/","53"));

        ((Button)findViewById(R.id.btn1)).setOnClickListener(new BtnOnclickListener("1","2"));
        ((Button)findViewById(R.id.btn2)).setOnClickListener(new BtnOnclickListener("2","3"));
        ((Button)findViewById(R.id.btn3)).setOnClickListener(new BtnOnclickListener("3","4"));
        ((Button)findViewById(R.id.btn4)).setOnClickListener(new BtnOnclickListener("4","5"));
        ((Button)findViewById(R.id.btn5)).setOnClickListener(new BtnOnclickListener("5","6"));
        ((Button)findViewById(R.id.btn6)).setOnClickListener(new BtnOnclickListener("6","7"));
        ((Button)findViewById(R.id.btn7)).setOnClickListener(new BtnOnclickListener("7","8"));
        ((Button)findViewById(R.id.btn8)).setOnClickListener(new BtnOnclickListener("8","9"));
        ((Button)findViewById(R.id.btn9)).setOnClickListener(new BtnOnclickListener("9","10"));
        ((Button)findViewById(R.id.btn0)).setOnClickListener(new BtnOnclickListener("0","11"));

        ((Button)findViewById(R.id.btnF1)).setOnClickListener(new BtnOnclickListener("F1","59"));
        ((Button)findViewById(R.id.btnF2)).setOnClickListener(new BtnOnclickListener("F2","60"));
        ((Button)findViewById(R.id.btnF3)).setOnClickListener(new BtnOnclickListener("F3","61"));
        ((Button)findViewById(R.id.btnF4)).setOnClickListener(new BtnOnclickListener("F4","62"));
        ((Button)findViewById(R.id.btnF5)).setOnClickListener(new BtnOnclickListener("F5","63"));
        ((Button)findViewById(R.id.btnF6)).setOnClickListener(new BtnOnclickListener("F6","64"));
        ((Button)findViewById(R.id.btnF7)).setOnClickListener(new BtnOnclickListener("F7","65"));
        ((Button)findViewById(R.id.btnF8)).setOnClickListener(new BtnOnclickListener("F8","66"));
        ((Button)findViewById(R.id.btnF9)).setOnClickListener(new BtnOnclickListener("F9","67"));
        ((Button)findViewById(R.id.btnF10)).setOnClickListener(new BtnOnclickListener("F10","68"));
        ((Button)findViewById(R.id.btnF11)).setOnClickListener(new BtnOnclickListener("F11","87"));
        ((Button)findViewById(R.id.btnF12)).setOnClickListener(new BtnOnclickListener("F12","88"));

        ((Button)findViewById(R.id.btnTab)).setOnClickListener(new BtnOnclickListener("Tab","15"));

        ((Button)findViewById(R.id.btnCPSL)).setOnClickListener(new BtnOnclickListener("CPSL","58"));
        ((Button)findViewById(R.id.btnalt)).setOnClickListener(new BtnOnclickListener("alt","56"));
        ((Button)findViewById(R.id.btnctrl)).setOnClickListener(new BtnOnclickListener("ctrl","29"));
        ((Button)findViewById(R.id.btnspace)).setOnClickListener(new BtnOnclickListener("space","57"));

        ((Button)findViewById(R.id.btnShift)).setOnClickListener(new BtnOnclickListener("shift","42"));
        ((Button)findViewById(R.id.btnEnter)).setOnClickListener(new BtnOnclickListener("return","28"));
        ((Button)findViewById(R.id.btnins)).setOnClickListener(new BtnOnclickListener("9","82"));
        ((Button)findViewById(R.id.btnprtscr)).setOnClickListener(new BtnOnclickListener("0","84"));
        ((Button)findViewById(R.id.btndel)).setOnClickListener(new BtnOnclickListener("9","83"));
        ((Button)findViewById(R.id.btnpgdn)).setOnClickListener(new BtnOnclickListener("9","81"));
        ((Button)findViewById(R.id.btnpgup)).setOnClickListener(new BtnOnclickListener("0","73"));
        ((Button)findViewById(R.id.btnhome)).setOnClickListener(new BtnOnclickListener("0","71"));
        ((Button)findViewById(R.id.btnesc)).setOnClickListener(new BtnOnclickListener("0","1"));
        ((Button)findViewById(R.id.btnend)).setOnClickListener(new BtnOnclickListener("0","79"));


        // - MOUSEMOVE  dx=...&dy=...&flags=...
        ((ImageView)findViewById(R.id.img0)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Coordinates are view-relative pixels as floats and are sent unscaled; for
                // example, a touch at (120.0, 45.5) with left click selected gives
                // "CMD=MOUSEMOVE&dx=120.0&dy=45.5&flags=32771".
                float fX = motionEvent.getX();
                float fY = motionEvent.getY();

                String str = "CMD=MOUSEMOVE&dx=" + fX + "&dy=" + fY;
                if(clickbtn>0){
                    str=str + "&flags=" + clickbtn;
                }
                // Each delivered touch event (down, each move, up) opens its own connection.
                Thread nt = new Thread( new CmdTh(str,0));
                nt.start();

                //up
                if(upbtn>0){
                    str = "CMD=MOUSEMOVE&dx=" + fX + "&dy=" + fY;
                    str=str + "&flags=" + upbtn;
                    nt = new Thread( new CmdTh(str,500));
                    nt.start();
                }

                // Returning false leaves the down event unconsumed, so unless the view itself
                // consumes it, later move and up events of the gesture may not reach this
                // listener.
                return false;
            }
        });
    }
    public void updateUI(View v, final Bitmap bm){

    }

    public void sendCommandTh(){
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {

            }
        }
        );
        t.start();
    }

    public void startMainThDialog(){
        // The dialog is prefilled with the current host, so pressing OK unchanged reuses it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Start PC");
        // Inflated with no parent, so it takes no layout parameters from a container; it is
        // attached through setView below.
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.startdialog, null);
        ((EditText)v.findViewById(R.id.editstarthost)).setText(strHostDest);


        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The host is read only when OK is pressed; Cancel leaves strHostDest unchanged.
                strHostDest = ((EditText)v.findViewById(R.id.editstarthost)).getText().toString();
                startMainTh();
            }
        });
        alert.setView(v);
        alert.show();

    }

    public void startMainTh(){
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                Socket s = null;
                try {
                    while (true) {
                        // Each frame uses a fresh connection on the same port the commands use.
                        s = new Socket(strHostDest,8089);

                        BufferedInputStream bi = new BufferedInputStream(s.getInputStream());
                        // The reply is read until the server closes the stream, and the whole of
                        // it goes to decodeByteArray, so it must be raw image bytes with nothing
                        // before them.
                        s.getOutputStream().write("GET a?CMD=SCREENS HTTP 1.1\r\n\r\n".getBytes());

                        // Starts empty and grows by copying on each chunk of up to 5000 bytes; a
                        // 12000-byte reply arrives as 5000, 5000, 2000.
                        byte[] b=new byte[0];
                        while (true) {
                            byte[] bt = new byte[5000];
                            int n = bi.read(bt);
                            // read returns -1 at end of stream; it does not return 0 for a
                            // non-empty buffer, so this break means the server closed.
                            if(n<=0) break;
                            b= U.byteConcat(b, U.bsubstr(bt, 0, n));
                        }

                        int len = b.length;
                        if(len >0) {
                            // BitmapFactory returns null for bytes it cannot decode, and
                            // setImageBitmap(null) then clears the image.
                            final Bitmap bm = BitmapFactory.decodeByteArray(b, 0, len);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView)findViewById(R.id.img0)).setImageBitmap(bm);
                                    // Runs on the UI thread because views may only be touched
                                    // there.
                                    refreshUI();
                                }
                            });
                        }
                        s.close();

                        // Any exception in the loop, such as a refused connection, ends it for
                        // good; choosing Start again begins a new loop.
                        Thread.sleep(3000);
                    }


                }catch(Exception ex){
                    Log.e(TAG,"error" + ex.toString(),ex);
                    try{ if(s!=null) s.close(); }catch(Exception e){}
                }
            }
        });

        t.start();
    }

    /**
     * Reads at most 1024 bytes from the given socket in a single call and discards them.
     */
    public class ClientHandleRunable implements Runnable{
        Socket s=null;

        public ClientHandleRunable(Socket s){
            this.s=s;
        }

        @Override
        public void run() {
            try{
                BufferedInputStream bi = new BufferedInputStream(s.getInputStream());
                byte[] bread=new byte[1024];
                bi.read(bread);
            }catch(Exception ex){
                Log.e(TAG,"error " + ex.toString(),ex);
            }
        }
    }

    /**
     * Sends one command over its own connection after waiting startdelay milliseconds, then reads
     * the reply to end of stream and discards it. A failure is logged and closes the socket.
     */
    public class CmdTh implements Runnable{
        /**
         * Inserted into the request line as is, without URL encoding.
         */
        String cmd="";
        /**
         * In milliseconds; a value of 0 makes the sleep return at once.
         */
        int startdelay=0;
        public CmdTh(String cmd,int startdelay){
            this.cmd=cmd;
            this.startdelay=startdelay;
        }
        @Override
        public void run() {
            Socket s=null;
            try{
                Thread.sleep(startdelay);

                // The delay comes before connecting, so the socket is not held open while waiting.
                s = new Socket(strHostDest,8089);

                BufferedInputStream bi = new BufferedInputStream(s.getInputStream());
                // For example, cmd "CMD=KEYBOARDK&scanc=16" gives "GET a?CMD=KEYBOARDK&scanc=16
                // HTTP 1.1" followed by a blank line.
                s.getOutputStream().write(("GET a?" +cmd+ " HTTP 1.1\r\n\r\n").getBytes());

                byte[] b=new byte[1000*1000];
                // Reading blocks until the server closes the connection, so the thread lives until
                // then.
                while (true) {
                    byte[] bt = new byte[5000];
                    int n = bi.read(bt);
                    if(n<=0) break;
                    b= U.byteConcat(b, U.bsubstr(bt, 0, n));
                }

                s.close();
            }catch(Exception ex){
                Log.e(TAG,"error" + ex.toString(),ex);
                try{ if(s!=null) s.close(); }catch(Exception e){}
            }
        }
    }

    public class BtnOnclickListener implements View.OnClickListener{
        /**
         * Kept as a label; onClick builds the request from scanc alone.
         */
        String key="";
        String scanc="";
        public BtnOnclickListener(String key,String scanc){
            this.key=key;
            this.scanc=scanc;
        }
        @Override
        public void onClick(View view) {
            // Same format as the Q and W handlers, so hold replay treats all keys alike.
            String str = "CMD=KEYBOARDK&scanc="+scanc;
            Thread nt = new Thread( new CmdTh(str,0));
            nt.start();

            if(ishold){
                // sent again the next time Hold is selected
                holdtmp.add(str + "&hold=1");
            }
        }
    }


}
