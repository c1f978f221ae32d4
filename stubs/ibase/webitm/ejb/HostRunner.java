/*
 * The start class: plays the host platform's part. It creates the fin.adv bean named by the first
 * argument (a simple name, or a full class name), calls its public method named by the second
 * argument whose parameters are all String and as many as the arguments left (or, as Maven drops
 * empty arguments, the one with the fewest more, the missing trailing ones empty), and prints what
 * the method returns. A UserInfoBean parameter is built from its string argument (user XML or
 * key=value pairs joined by ~~); a bean without a no-argument constructor is created with the
 * first such UserInfoBean.
 *   mvn -q exec:java -Dexec.args="BankStatRecoAct actionHandler BS0001 loginCode=ADMIN \"\""
 *   mvn -q exec:java -Dexec.args="PayableTraceDetails payTraceDetails P-VOUC PV0001 loginCode=ADMIN"
 */
package ibase.webitm.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import ibase.utility.UserInfoBean;

public class HostRunner {
	public static void main(String[] args) throws Throwable {
		if (args.length < 2) {
			System.err.println("usage: HostRunner <BeanClass> <method> <arg>...");
			System.exit(2);
		}
		System.out.println(run(args[0], args[1], Arrays.copyOfRange(args, 2, args.length)));
	}

	public static Object run(String bean, String methodName, String... args) throws Throwable {
		Class<?> type = Class.forName(bean.contains(".") ? bean : "ibase.webitm.ejb.fin.adv." + bean);
		Method found = null;
		for (Method method : type.getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() >= args.length
					&& Arrays.stream(method.getParameterTypes()).allMatch(p -> p == String.class || p == UserInfoBean.class)
					&& (found == null || method.getParameterCount() < found.getParameterCount())) {
				found = method;
			}
		}
		if (found == null) {
			throw new NoSuchMethodException(type.getName() + "." + methodName + " with " + args.length + " String parameters");
		}
		// Maven's exec.args drops empty arguments: the missing trailing ones are empty strings.
		Object[] values = Arrays.copyOf(args, found.getParameterCount(), Object[].class);
		Arrays.fill(values, args.length, values.length, "");
		UserInfoBean userInfo = null;
		for (int i = 0; i < values.length; i++) {
			if (found.getParameterTypes()[i] == UserInfoBean.class) {
				values[i] = new UserInfoBean((String) values[i]);
				userInfo = userInfo == null ? (UserInfoBean) values[i] : userInfo;
			}
		}
		try {
			boolean plain = Arrays.stream(type.getConstructors()).anyMatch(c -> c.getParameterCount() == 0);
			return found.invoke(plain ? type.getDeclaredConstructor().newInstance()
					: type.getConstructor(UserInfoBean.class).newInstance(userInfo), values);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
