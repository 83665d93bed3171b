/*
 * Runs file, encryption, image, HTTP, shell and JavaScript actions, mostly by calling executeTask
 * directly on a set-up ExecuteService with a hand-built TaskState. The test reads ts.failed and
 * the locals in ts.vars right after that call. Globals are read through TaskerVariables with a
 * fresh service as context, and file contents through FileActions.read. The passphrase case and
 * the HTTP 404 case go through the queue instead, so that the scene can be shown and the run log
 * written. Continue on error is set only where stated, so otherwise a failing action ends its
 * task.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static net.ixletro.android.tasker.TaskRun.run;
import static net.ixletro.android.tasker.TaskRun.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** File, encryption, network and script actions, run in tasks by ExecuteService's task runner. */
@RunWith(RobolectricTestRunner.class)
public class FileNetScriptActionsTest {

  /**
   * Each test gets its own folder, which is removed afterwards.
   */
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  /** Runs the actions as one task and gives its state (local variables, failed or not). */
  private static ExecuteService.TaskState runTask(Bundle vars,Action... actions) {
    ExecuteService service=Robolectric.setupService(ExecuteService.class);
    BundleVarStore task=new BundleVarStore();
    task.setName("t");
    for(Action a : actions) task.addAction(a);
    // A null vars becomes an empty Bundle, so actions that set locals have somewhere to put them.
    ExecuteService.TaskState ts=new ExecuteService.TaskState(task,"t",vars==null ? new Bundle() : vars,5,0);
    // The test reads the state straight after this call, so the task's results must already be in
    // ts by then.
    service.executeTask(ts);
    return ts;
  }

  private static String global(String name) {
    // A freshly set-up service only serves as the context for reading the stored global.
    return TaskerVariables.getValueOrEmpty(Robolectric.setupService(ExecuteService.class),name);
  }

  private static String read(File f) throws Exception {
    return new String(FileActions.read(f),StandardCharsets.UTF_8);
  }

  @Test
  public void fileIsWrittenReadZippedUnzippedAndListed() throws Exception {
    File dir=tmp.newFolder("d"), f=new File(dir,"a.txt");
    Bundle vars=new Bundle();
    vars.putString("%who","Ann");
    vars.putString("%line","old"); // a variable named as the target is set, not expanded
    ExecuteService.TaskState ts=runTask(vars,
        act(410,f.getPath(),"hi %who",false,true),
        act(410,f.getPath(),"second\n\npara",true,false),
        act(415,f.getPath(),"2","%line"),
        act(416,f.getPath(),"2","%para"),
        act(420,f.getPath(),true,6),
        act(412,dir.getPath(),"*.zip",false,false,"%zips"),
        act(422,f.getPath()+".zip",true),
        act(417,f.getPath(),"%Text"));
    assertFalse(ts.failed);
    assertEquals("second",ts.vars.getString("%line"));
    assertEquals("para",ts.vars.getString("%para"));
    assertEquals(f.getPath()+".zip",ts.vars.getString("%zips1"));
    assertEquals("hi Ann\nsecond\n\npara",global("%Text"));
    assertFalse(new File(f.getPath()+".zip").exists());
    // a line past the end fails the task: the next action doesn't run
    ts=runTask(null,act(415,f.getPath(),"9","%line"),act(410,f.getPath(),"x",false,false));
    assertTrue(ts.failed);
    assertEquals("hi Ann\nsecond\n\npara",read(f));
  }

  @Test
  public void encryptionRoundTripsAndAWrongPassphraseFails() throws Exception {
    File f=tmp.newFile("secret.txt");
    FileActions.write(f,"plain".getBytes(StandardCharsets.UTF_8),false);
    // Key k1 has to be set before the encrypt step; the encrypted file gets the .enc suffix and
    // the original is removed.
    ExecuteService.TaskState ts=runTask(null,act(423,"k1","pw"),act(434,f.getPath(),"k1",false,true));
    assertFalse(ts.failed);
    File enc=new File(f.getPath()+".enc");
    assertFalse(f.exists());
    assertFalse(read(enc).contains("plain"));
    // A wrong passphrase fails the decrypt and creates no plain file.
    assertTrue(runTask(null,act(423,"k1","wrong"),act(435,enc.getPath(),"k1",false)).failed);
    assertFalse(f.exists());
    ts=runTask(null,act(423,"k1","pw"),act(435,enc.getPath(),"k1",true),act(435,enc.getPath(),"k1",false));
    assertEquals("plain",read(f));
    // the key was removed by the first decrypt, so the second fails
    assertTrue(ts.failed);
  }

  /** Get Passphrase asks in the Enter Key scene and keeps the typed passphrase under its key name. */
  @Test
  public void getPassphraseKeepsWhatIsTypedInTheEnterKeyScene() throws Exception {
    File f=tmp.newFile("asked.txt");
    FileActions.write(f,"plain".getBytes(StandardCharsets.UTF_8),false);
    BundleVarStore task=task("ask",act(436,"Key?","k2",false,"","",30,true),act(434,f.getPath(),"k2",false,true));
    ExecuteService.runTask(org.robolectric.RuntimeEnvironment.getApplication(),task,0,-1,-1,null,null);
    // The task is queued and run by a started service, because the scene has to be shown while the
    // service waits for input.
    org.robolectric.android.controller.ServiceController<ExecuteService> c=Robolectric.buildService(ExecuteService.class).create().startCommand(0,1);
    for(long end=System.currentTimeMillis()+10000;!SceneRuntime.isShown("Enter Key") && System.currentTimeMillis()<end;Thread.sleep(2))
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
    // The loop above idles the main looper until the Enter Key scene is shown, giving up after 10
    // s so that a scene which never appears cannot hang the test.
    Scene s=SceneRuntime.getScene("Enter Key");
    ((android.widget.TextView)s.getElement("TextEdit1").getBoundView()).setText("typed");
    // The passphrase is typed into TextEdit1 just above, and clicking Footer submits it the way a
    // user would.
    s.getElement("Footer").getBoundView().performClick();
    for(long end=System.currentTimeMillis()+10000;ExecuteService.isRunning() && System.currentTimeMillis()<end;Thread.sleep(2))
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
    // The loop above waits for the task, which encrypts the file with k2, to finish before the
    // service is destroyed.
    c.destroy();
    File enc=new File(f.getPath()+".enc");
    assertFalse(f.exists());
    // the file was encrypted with the typed passphrase
    assertFalse(runTask(null,act(423,"k3","typed"),act(435,enc.getPath(),"k3",false)).failed);
    // The new key k3 with "typed" decrypts the file only if the passphrase kept under k2 was
    // "typed".
    assertEquals("plain",read(f));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void imageIsLoadedCroppedTurnedResizedAndSaved() throws Exception {
    Bitmap b=Bitmap.createBitmap(40,20,Bitmap.Config.ARGB_8888);
    // The left half is red and the right half blue.
    for(int x=0;x<40;x++) for(int y=0;y<20;y++) b.setPixel(x,y,x<20 ? Color.RED : Color.BLUE);
    File in=tmp.newFile("in.png"), out=new File(tmp.getRoot(),"out.png");
    java.io.FileOutputStream os=new java.io.FileOutputStream(in);
    b.compress(Bitmap.CompressFormat.PNG,100,os);
    os.close();
    // crop 25% from the right (30x20), turn right (20x30, red on top), flip vertically, halve
    ExecuteService.TaskState ts=runTask(null,act(188,in.getPath(),0,false),act(189,0,25,0,0),act(191,1,1),
        act(190,1),act(193,10,0),act(187,out.getPath(),100,true));
    // Cropping gives 30×20, turning gives 20×30 with red on top, the vertical flip moves red to
    // the bottom, and halving gives 10×15.
    assertFalse(ts.failed);
    byte[] png=FileActions.read(out);
    Bitmap got=BitmapFactory.decodeByteArray(png,0,png.length);
    assertEquals(10,got.getWidth());
    assertEquals(15,got.getHeight());
    // (5,2) is near the top and so blue; (5,13) is near the bottom and so red.
    assertEquals(Color.BLUE,got.getPixel(5,2));
    assertEquals(Color.RED,got.getPixel(5,13));
    // Save dropped the image from memory
    assertTrue(runTask(null,act(190,0)).failed);
  }

  @Test
  public void httpGetAndPostSetResponseVariablesAndAnErrorStatusFails() throws Exception {
    HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    // The handler echoes the method, the path, the query (or the body when there is no query) and
    // the Cookie header, and answers 404 for /missing, so each request's shape can be read back
    // from the response.
    server.createContext("/",new HttpHandler() {
      public void handle(HttpExchange ex) throws java.io.IOException {
        ByteArrayOutputStream in=new ByteArrayOutputStream();
        FileActions.pipe(ex.getRequestBody(),in);
        String query=ex.getRequestURI().getRawQuery();
        byte[] out=(ex.getRequestMethod()+" "+ex.getRequestURI().getPath()+" "+(query==null ? in.toString("UTF-8") : query)
            +" "+ex.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200,out.length);
        OutputStream os=ex.getResponseBody();
        os.write(out);
        os.close();
      }
    });
    server.start();
    try {
      // Creating the server on port 0 lets the system pick a free port, which is read back here.
      String host="127.0.0.1:"+server.getAddress().getPort();
      File out=new File(tmp.getRoot(),"body.txt");
      // The newline-separated parameters become the query "a=1+2&b=x%26y", with the space encoded
      // as + and the & inside a value as %26; "c=1" is sent as the cookie. The POST sends "k=v" as
      // its body with no cookie, so its echo ends in "null".
      ExecuteService.TaskState ts=runTask(null,
          act(118,host,"q","a=1 2\nb=x&y","c=1",5,"",""),
          act(410,out.getPath(),"%HTTPR %HTTPD",false,false),
          act(116,host,"/p","k=v","",5,"","",false));
      assertFalse(ts.failed);
      assertEquals("200 GET /q a=1+2&b=x%26y c=1",read(out));
      assertEquals("POST /p k=v null",global("%HTTPD"));
      // "POST /p k=v null" is 16 characters long.
      assertEquals("16",global("%HTTPL"));
      // queued as the monitor queues it: the run log tells why the Get failed and that the task stopped
      run(task("get",act(118,host,"missing","","",5,"",""),act(410,out.getPath(),"after",false,false)));
      // The 404 Get fails, and the write of "after" that follows never runs.
      String log=read(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),RunLog.FILE_NAME));
      // The failure message gives the action's name, then the status and the full URL.
      assertTrue(log,log.contains("Action get.1 118 Err "+ActionSpecs.getActionName(118)+": HTTP 404 from http://"+host+"/missing\n"));
      assertTrue(log,log.contains("Task ExitErr get"));
      assertEquals("404",global("%HTTPR"));
      // The Get to /missing has neither a query nor a body, which leaves two spaces before "null".
      assertEquals("GET /missing  null",global("%HTTPD"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void shellStoresOutputErrorsAndExitCodeAndFailsOnNonZero() throws Exception {
    // %who in the command is expanded before the shell runs; stdout, stderr and the exit code go
    // to %out, %err2 and %rc.
    Action shell=act(123,"echo out-%who; echo err >&2; exit 3",10,false,"%out","%err2","%rc");
    shell.setContinueOnError(true);
    Bundle vars=new Bundle();
    vars.putString("%who","me");
    ExecuteService.TaskState ts=runTask(vars,shell,act(123,"echo done",10,false,"%done","",""));
    // Exit code 3 counts as a failure, but continue on error lets the task go on: it isn't marked
    // failed, %err is "1" and the second shell still runs.
    assertFalse(ts.failed);
    assertEquals("out-me",ts.vars.getString("%out"));
    assertEquals("err",ts.vars.getString("%err2"));
    assertEquals("3",ts.vars.getString("%rc"));
    assertEquals("1",ts.vars.getString("%err"));
    assertEquals("done",ts.vars.getString("%done"));
  }

  @Test
  public void javascriptSeesAndSetsLocalsAndGlobals() throws Exception {
    Bundle vars=new Bundle();
    vars.putString("%n","6");
    // The local %n is visible to the script as n, and script variables come back as locals, such
    // as %product = 6×7 = 42. Seed is not set in this test, and %note is expected to be just "x".
    ExecuteService.TaskState ts=runTask(vars,
        act(129,"var product = n * 7; var note = 'x' + global('Seed'); setGlobal('JsOut', 'ok ' + product);","",true,10));
    assertFalse(ts.failed);
    assertEquals("42",ts.vars.getString("%product"));
    assertEquals("x",ts.vars.getString("%note"));
    assertEquals("ok 42",global("%JsOut"));
    // A thrown error fails the task.
    assertTrue(runTask(null,act(129,"throw new Error('boom');","",true,10)).failed);
  }
}
