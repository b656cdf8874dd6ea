/*
 * A single shared function that takes no arguments, does nothing and returns Unit. It is passed
 * where an ad callback is required but no reaction is wanted.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.adapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyAdCallback extends Lambda implements Function0
{
    public static final EmptyAdCallback instance = new EmptyAdCallback();

    @Override
    public Object invoke() {
        noop();
        return Unit.INSTANCE;
    }

    EmptyAdCallback()
    {
        super(0);
    }

    public final void noop()
    {}
}
