package br.com.zenmeren.afp;

/**
 * Stand-in for the maker's object factory library: gives a new instance of the class asked for,
 * built with its no-argument constructor.
 */
public final class FactoryUtil {

    private static final FactoryUtil FACTORY = new FactoryUtil();

    private FactoryUtil() {
    }

    public static FactoryUtil getFactory() {
        return FACTORY;
    }

    public <T> T get(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Nao foi possivel instanciar " + clazz.getName(), e);
        }
    }
}
