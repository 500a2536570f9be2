/*
 * Provides a Java Sound mixer provider for headless tests, whose one mixer and its clips are
 * dynamic proxies that answer each interface method by name. Clips make no sound and track only
 * whether they are open and running. The static counters are shared by every clip, so a test can
 * check how many clips were started and how many still run.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent audio device for the headless tests (the machine has none, so MMAPI players could not be made): its clips
 * play nothing, run from start() or loop() until stop() or close(), and are counted.
 */
public class SilentMixer extends MixerProvider {
   /** Clips started so far, and clips running now. */
   static volatile int started, running;

   /**
    * The empty body makes an anonymous subclass, needed because the Mixer.Info constructor is
    * protected.
    */
   static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "silent test device", "1") {};

   public Mixer.Info[] getMixerInfo() {
      return new Mixer.Info[] {INFO};
   }

   /**
    * The requested info is ignored, and each call builds a new proxy.
    */
   public Mixer getMixer(Mixer.Info info) {
      return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class},
            new InvocationHandler() {
               public Object invoke(Object self, Method m, Object[] a) {
                  String n = m.getName();
                  if (n.equals("getMixerInfo")) return INFO;
                  // Only requests for Clip lines are reported as supported.
                  if (n.equals("isLineSupported")) return ((Line.Info) a[0]).getLineClass() == Clip.class;
                  // Any line request gets a fresh clip, whatever the info asks for.
                  if (n.equals("getLine")) return clip();
                  // -1 is Java Sound's "not specified" value, meaning no limit on lines.
                  if (n.equals("getMaxLines")) return -1;
                  if (n.equals("getSourceLineInfo") || n.equals("getTargetLineInfo")) return new Line.Info[0];
                  if (n.equals("getSourceLines") || n.equals("getTargetLines")) return new Line[0];
                  if (n.equals("getControls")) return new Control[0];
                  // Every other mixer method, such as open or close, returns its type's zero
                  // value.
                  return none(m);
               }
            });
   }

   static Clip clip() {
      return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, new InvocationHandler() {
         // Each clip's own state, kept in its own handler.
         boolean on, open;
         javax.sound.sampled.AudioFormat format;

         // Synchronized on the handler, so calls on one clip happen one at a time.
         public synchronized Object invoke(Object self, Method m, Object[] a) {
            String n = m.getName();
            if (n.equals("open")) {
               open = true;
               // Only open(AudioInputStream) sets the format; the four-argument open leaves it
               // null.
               if (a != null && a.length == 1) format = ((AudioInputStream) a[0]).getFormat();
            } else if ((n.equals("start") || n.equals("loop")) && !on) {
               on = true;
               started++;
               running++;
            } else if ((n.equals("stop") || n.equals("close")) && on) {
               on = false;
               running--;
            }
            if (n.equals("close")) open = false;
            if (n.equals("isRunning") || n.equals("isActive")) return on;
            if (n.equals("isOpen")) return open;
            if (n.equals("getFormat")) return format;
            if (n.equals("getControls")) return new Control[0];
            if (n.equals("getLineInfo")) return new Line.Info(Clip.class);
            // hashCode and equals go through the handler too, so they are given identity
            // behaviour.
            if (n.equals("hashCode")) return System.identityHashCode(self);
            if (n.equals("equals")) return self == a[0];
            return none(m);
         }
      });
   }

   /** The zero of a method's return type. */
   static Object none(Method m) {
      // Other return types, including void and objects, get null.
      Class<?> t = m.getReturnType();
      if (t == boolean.class) return false;
      if (t == int.class) return 0;
      if (t == long.class) return 0L;
      if (t == float.class) return 0f;
      return null;
   }
}
