/* Stand-in for the sharing framework's share record, which no registry serves. */
package cn.sharesdk.framework.a.b;

import java.util.ArrayList;
import java.util.HashMap;

public class f {
	public static class a {
		/** post id */
		public String a;
		/** text */
		public String b;
		/** image URLs */
		public ArrayList<String> d = new ArrayList<String>();
		/** image paths */
		public ArrayList<String> e = new ArrayList<String>();
		/** raw response */
		public HashMap<String, Object> g;
	}
}
