/*
 * Then transform returning its input unchanged, for chains that change only the other channels.
 */
package ch.zalvorio.promise;

public class IdentityThenTransform<T> implements ThenTransform<T, T> {

    @Override
    public T then(T t) {

        return t;
    }
}
