package example;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The host's part: starts the stand-in server in the current folder, installs and loads the package
 * WiaServiceProfiler (its startup services run), then reads the arguments in order. name=value puts
 * a string in the pipeline, name:Integer=2 and name:Boolean=true typed values, name=@file.xml the
 * document parsed from the file, name=$other a copy of a pipeline value (a path a/b reaches into
 * documents), --cached folder:service marks the service cacheable; folder:service invokes the service
 * on the pipeline and prints the pipeline. At the end the shutdown services run.
 */
public class Host {
  public static void main(String[] args) throws Exception {
    // Loading the package also starts the server, so the package's startup services run before any
    // argument is read.
    Server.loadPackage("WiaServiceProfiler");
    Values pipeline = new Values();
    // Arguments take effect in order, so a value must come before the service that reads it. A
    // failing argument only prints an error, and the loop goes on.
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      try {
        int equals = arg.indexOf('=');
        // --cached takes the next argument as its service name, and that argument is skipped by
        // the loop.
        if (arg.equals("--cached")) {
          Server.setCacheable(args[++i], true);
        } else if (equals > 0) {
          // The type suffix is dropped from the key ("n:Integer=2" stores 2 under "n"), but the
          // full name is passed on so that value can pick the type.
          pipeline.put(arg.substring(0, equals).split(":")[0], value(arg.substring(0, equals), arg.substring(equals + 1), pipeline));
        } else {
          // An argument with neither '=' nor ':' makes substring fail, and the error is printed.
          int colon = arg.indexOf(':');
          System.out.println("== " + arg);
          Service.doInvoke(arg.substring(0, colon), arg.substring(colon + 1), pipeline);
          print(pipeline, "  ");
        }
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
    }
    Server.shutdown();
  }

  private static Object value(String name, String text, Values pipeline) throws Exception {
    if (name.endsWith(":Integer")) {
      return Integer.valueOf(text);
    }
    if (name.endsWith(":Boolean")) {
      return Boolean.valueOf(text);
    }
    if (text.startsWith("@")) {
      try (InputStream in = new FileInputStream(text.substring(1))) {
        return Server.parseXml(in);
      }
    }
    // If a key before the last one is missing, the next lookup fails on null and the argument
    // prints an error. A missing last key stores null.
    if (text.startsWith("$")) {
      Object value = pipeline;
      for (String key : text.substring(1).split("/")) {
        value = ((Values) value).get(key);
      }
      return value;
    }
    return text;
  }

  private static void print(Values document, String indent) throws Exception {
    for (Map.Entry<String, Object> entry : document.entrySet()) {
      printValue(entry.getKey(), entry.getValue(), indent);
    }
  }

  private static void printValue(String name, Object value, String indent) throws Exception {
    if (value instanceof Values) {
      System.out.println(indent + name + ":");
      print((Values) value, indent + "  ");
    } else if (value != null && value.getClass().isArray()) {
      // Each array element is printed on its own line as name[i].
      for (int i = 0; i < Array.getLength(value); i++) {
        printValue(name + "[" + i + "]", Array.get(value, i), indent);
      }
    } else if (value instanceof InputStream) {
      InputStream stream = (InputStream) value;
      System.out.println(indent + name + " = " + new String(stream.readAllBytes(), StandardCharsets.UTF_8));
      // The reset lets a later service read the stream again. A stream that cannot reset fails
      // here, and the error is printed for the current argument.
      stream.reset();
    } else {
      System.out.println(indent + name + " = " + value);
    }
  }
}
