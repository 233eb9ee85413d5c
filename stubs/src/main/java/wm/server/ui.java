// Stands in for the Integration Server (IS): the built-in services of the server's own package WmRoot.
package wm.server;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ui {
  private static final Map<String, IData> solutions = new ConcurrentHashMap<>();

  /** Invokes the callback service and adds its name, text, url and target to the solutions menu. */
  public static void addSolution(IData pipeline) throws Exception {
    IDataCursor cursor = pipeline.getCursor();
    String callback = IDataUtil.getString(cursor, "callback");
    cursor.destroy();
    int at = callback == null ? -1 : callback.indexOf(':');
    if (at < 0) {
      throw new ServiceException("Invalid callback: " + callback);
    }
    IData info = Service.doInvoke(callback.substring(0, at), callback.substring(at + 1), IDataFactory.create());
    IDataCursor infoCursor = info.getCursor();
    IData solution = IDataFactory.create();
    IDataCursor solutionCursor = solution.getCursor();
    String name = IDataUtil.getString(infoCursor, "name");
    for (String key : new String[] { "name", "text", "url", "target" }) {
      IDataUtil.put(solutionCursor, key, IDataUtil.getString(infoCursor, key));
    }
    solutions.put(name, solution);
    Debug.log(4, "WmRoot", "Solution " + name + " added: " + solution);
  }

  public static IData getSolution(String name) {
    return solutions.get(name);
  }
}
