/*
 * Stand-in for Liferay Portal, the host of this module, which can't run here. It joins the kernel's
 * own hooks (bean locator, PortalUtil, PropsUtil, LanguageUtil, LocalizationUtil) and keeps users,
 * pages, roles, structures and resource permissions in memory, with only the members the module calls.
 */
package as.asac.stubs;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProvider;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProviderUtil;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutLocalServiceWrapper;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceWrapper;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.RoleLocalServiceWrapper;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceWrapper;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.util.LocalizationImpl;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLInputFactory;

public class StandInPortal {

	public static final Properties properties = new Properties();

	/** A model method computed from the model itself and the call's arguments. */
	public interface Behavior {

		public Object call(Object self, Object[] args) throws Exception;

	}

	/**
	 * Clears the stores and reads stubs/portal-ext.properties again; the hooks are joined once, as
	 * the kernel's *Util classes keep the services they first find.
	 */
	public static synchronized void install() throws IOException {
		_users.clear();
		_layouts.clear();
		_roles.clear();
		_structures.clear();
		_permissions.clear();
		properties.clear();

		try (Reader reader = new FileReader("stubs/portal-ext.properties")) {
			properties.load(reader);
		}

		if (_installed) {
			return;
		}

		Map<String, Object> beans = new HashMap<>();

		// These wrappers hold no service, so any method they don't override fails with a
		// NullPointerException, whereas Liferay's local services answer all of them.
		beans.put(UserLocalService.class.getName(), new UserLocalServiceWrapper(null) {

			@Override
			public User fetchUser(long userId) {
				return _users.get(userId);
			}

		});
		beans.put(LayoutLocalService.class.getName(), new LayoutLocalServiceWrapper(null) {

			@Override
			public Layout fetchLayout(long plid) {
				return _layouts.get(plid);
			}

			@Override
			public Layout updateLayout(Layout layout) {
				_layouts.put(layout.getPlid(), layout);

				return layout;
			}

		});
		beans.put(RoleLocalService.class.getName(), new RoleLocalServiceWrapper(null) {

			@Override
			public List<Role> getRoles(long companyId, int[] types) {
				return _roles.stream().filter(
					role -> (role.getCompanyId() == companyId) && ArrayUtil.contains(types, role.getType())
				).collect(Collectors.toList());
			}

		});
		beans.put(ResourcePermissionLocalService.class.getName(), new ResourcePermissionLocalServiceWrapper(null) {

			@Override
			public boolean hasResourcePermission(
				long companyId, String name, int scope, String primKey, long roleId, String actionId) {

				return getActions(companyId, name, scope, primKey, roleId).contains(actionId);
			}

			@Override
			public void setResourcePermissions(
				long companyId, String name, int scope, String primKey, long roleId, String[] actionIds) {

				_permissions.put(
					_permissionKey(companyId, name, scope, primKey, roleId),
					new TreeSet<>(Arrays.asList(actionIds)));
			}

		});

		PortalBeanLocatorUtil.setBeanLocator(
			_proxy(
				BeanLocator.class, "locate|getClassLoader",
				(name, args) -> name.equals("locate") ? beans.get(args[0]) : StandInPortal.class.getClassLoader()));
		new PortalUtil().setPortal(_proxy(Portal.class, "getUser", (name, args) -> _getUser((HttpServletRequest)args[0])));
		PropsUtil.setProps(_proxy(Props.class, "get", (name, args) -> properties.getProperty((String)args[0])));
		// The available locales are fixed to en_US and es_ES, whereas Liferay's Language reports
		// the locales configured for the portal.
		new LanguageUtil().setLanguage(_proxy(Language.class, "getAvailableLocales", (name, args) -> _availableLocales));
		new SecureXMLFactoryProviderUtil().setSecureXMLFactoryProvider(
			_proxy(SecureXMLFactoryProvider.class, "newXMLInputFactory", (name, args) -> XMLInputFactory.newInstance()));
		new LocalizationUtil().setLocalization(new LocalizationImpl());

		// Loading the portal API leaves java.util.logging without a console: put one back at INFO.

		Logger rootLogger = Logger.getLogger("");

		if (rootLogger.getHandlers().length == 0) {
			rootLogger.addHandler(new ConsoleHandler());
		}

		rootLogger.setLevel(Level.INFO);

		_installed = true;
	}

	/** A map-backed model: getX, isX and setX read and write field X; behaviors answer the rest. */
	@SuppressWarnings("unchecked")
	public static <T> T model(Class<T> type, Object... fieldsAndBehaviors) {
		Map<String, Object> fields = new HashMap<>();

		for (int i = 0; i < fieldsAndBehaviors.length; i += 2) {
			fields.put((String)fieldsAndBehaviors[i], fieldsAndBehaviors[i + 1]);
		}

		return (T)Proxy.newProxyInstance(
			StandInPortal.class.getClassLoader(), new Class<?>[] {type},
			(proxy, method, args) -> {
				String name = method.getName();
				Object value = fields.get(name);

				if (value instanceof Behavior) {
					return ((Behavior)value).call(proxy, args);
				}
				else if (name.equals("equals")) {
					// Equality here is by identity. Liferay's models compare primary keys, so two
					// copies of one record would be equal there but never here.
					return proxy == args[0];
				}
				else if (name.equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				else if (name.equals("toString")) {
					return type.getSimpleName() + fields;
				}

				String field = name.replaceFirst("^(get|is|set)", "");

				if (name.startsWith("set")) {
					fields.put(field, args[0]);

					return null;
				}
				else if (field.equals(name)) {
					// A method that is neither an accessor nor a behavior throws
					// UnsupportedOperationException, unlike Liferay's models, which implement
					// every method of the interface.
					throw new UnsupportedOperationException(type.getName() + "." + name);
				}

				value = fields.get(field);

				if ((value == null) && method.getReturnType().isPrimitive()) {
					return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
				}

				return value;
			});
	}

	public static User addUser(long companyId, String screenName, String emailAddress) {
		User user = model(
			User.class, "UserId", nextId(), "CompanyId", companyId, "ScreenName", screenName, "EmailAddress",
			emailAddress);

		_users.put(user.getUserId(), user);

		return user;
	}

	/**
	 * Site and organization roles have type RoleConstants.TYPE_SITE or TYPE_ORGANIZATION; branch roles
	 * have the subtype "branch".
	 */
	public static Role addRole(long companyId, int type, String subtype, String name) {
		Role role = model(
			Role.class, "RoleId", nextId(), "CompanyId", companyId, "Type", type, "Subtype", subtype, "Name", name);

		_roles.add(role);

		return role;
	}

	public static DDMStructure addStructure(long companyId, String structureKey) {
		DDMStructure structure = model(
			DDMStructure.class, "StructureId", nextId(), "CompanyId", companyId, "StructureKey", structureKey,
			"Name", structureKey);

		_structures.put(structureKey, structure);

		return structure;
	}

	public static DDMStructure getStructure(String structureKey) {
		return _structures.get(structureKey);
	}

	/**
	 * Adds a page with the next layout id of its group; its ancestors follow parentLayoutId, and
	 * getThemeSetting reads themeSettings.
	 */
	public static Layout addLayout(
		long companyId, long groupId, long userId, boolean privateLayout, long parentLayoutId, String friendlyURL,
		String typeSettings, Map<String, String> themeSettings) {

		long layoutId = _layouts.values().stream().filter(
			layout -> (layout.getGroupId() == groupId) && (layout.isPrivateLayout() == privateLayout)
		).count() + 1;

		Layout layout = model(
			Layout.class, "Plid", nextId(), "CompanyId", companyId, "GroupId", groupId, "UserId", userId,
			"PrivateLayout", privateLayout, "LayoutId", layoutId, "ParentLayoutId", parentLayoutId, "FriendlyURL",
			friendlyURL, "TypeSettings", typeSettings,
			"getAncestors", (Behavior)(self, args) -> {
				List<Layout> ancestors = new ArrayList<>();

				for (Layout parent = _fetchParent((Layout)self); parent != null; parent = _fetchParent(parent)) {
					ancestors.add(parent);
				}

				return ancestors;
			},
			"getTypeSettingsProperties", (Behavior)(self, args) -> {
				UnicodeProperties typeSettingsProperties = new UnicodeProperties(true);

				typeSettingsProperties.fastLoad(((Layout)self).getTypeSettings());

				return typeSettingsProperties;
			},
			"setTypeSettingsProperties", (Behavior)(self, args) -> {
				((Layout)self).setTypeSettings(args[0].toString());

				return null;
			},
			"getThemeSetting", (Behavior)(self, args) -> themeSettings.get(args[0]));

		_layouts.put(layout.getPlid(), layout);

		return layout;
	}

	public static Layout getLayout(long groupId, boolean privateLayout, long layoutId) throws NoSuchLayoutException {
		for (Layout layout : _layouts.values()) {
			if ((layout.getGroupId() == groupId) && (layout.isPrivateLayout() == privateLayout) &&
				(layout.getLayoutId() == layoutId)) {

				return layout;
			}
		}

		throw new NoSuchLayoutException("No Layout exists with the layout ID " + layoutId);
	}

	public static Set<String> getActions(long companyId, String name, int scope, String primKey, long roleId) {
		return _permissions.getOrDefault(_permissionKey(companyId, name, scope, primKey, roleId), new TreeSet<>());
	}

	public static synchronized long nextId() {
		return ++_counter;
	}

	private static Layout _fetchParent(Layout layout) throws NoSuchLayoutException {
		if (layout.getParentLayoutId() == 0) {
			return null;
		}

		return getLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getParentLayoutId());
	}

	/** The portal reads the signed-in user's id from the request. */
	private static User _getUser(HttpServletRequest request) throws NoSuchUserException {
		long userId = GetterUtil.getLong(request.getAttribute(WebKeys.USER_ID));

		User user = _users.get(userId);

		if (user == null) {
			throw new NoSuchUserException("No User exists with the primary key " + userId);
		}

		return user;
	}

	private static String _permissionKey(long companyId, String name, int scope, String primKey, long roleId) {
		return companyId + "/" + name + "/" + scope + "/" + primKey + "/" + roleId;
	}

	private interface Answer {

		public Object answer(String methodName, Object[] args) throws Exception;

	}

	/** A hook's service answering the methods whose names match methodNames; any other call fails. */
	@SuppressWarnings("unchecked")
	private static <T> T _proxy(Class<T> type, String methodNames, Answer answer) {
		return (T)Proxy.newProxyInstance(
			StandInPortal.class.getClassLoader(), new Class<?>[] {type},
			(proxy, method, args) -> {
				// Any method whose name does not match methodNames throws
				// UnsupportedOperationException, whereas the portal's own implementations answer
				// every method.
				if (!method.getName().matches(methodNames)) {
					throw new UnsupportedOperationException(type.getName() + "." + method.getName());
				}

				return answer.answer(method.getName(), args);
			});
	}

	private static final Set<Locale> _availableLocales = new LinkedHashSet<>(
		Arrays.asList(LocaleUtil.US, LocaleUtil.SPAIN));
	private static long _counter;
	private static boolean _installed;
	private static final Map<Long, Layout> _layouts = new HashMap<>();
	private static final Map<String, Set<String>> _permissions = new HashMap<>();
	private static final List<Role> _roles = new ArrayList<>();
	private static final Map<String, DDMStructure> _structures = new HashMap<>();
	private static final Map<Long, User> _users = new HashMap<>();

}
