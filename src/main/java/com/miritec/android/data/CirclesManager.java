package com.miritec.android.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.models.gson.Circle;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * The user's circles as the program holds them: one, the family in Model, whose id is the family
 * pin, with the signed-in member as its current member.
 */
public class CirclesManager {
    private static CirclesManager instance;

    private static final Scheduler mainThread = Schedulers.from(new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    });

    private final Context context;

    private CirclesManager(Context context) {
        this.context = context;
    }

    public static synchronized CirclesManager getInstance(Context context) {
        if (instance == null) {
            instance = new CirclesManager(context.getApplicationContext());
        }
        return instance;
    }

    public FamilyMember getCurrentMember() {
        return Model.getCurrentUser();
    }

    /** The family as a circle, or null while Model has no signed-in member. */
    public Circle getActiveCircle() {
        FamilyMember me = Model.getCurrentUser();
        if (me == null) {
            return null;
        }
        return CircleDataStore.getInstance(context).getCircle(me.familyPin);
    }

    /**
     * Gives the active circle on the main thread, after loading the stored family into Model off
     * it where Model has none yet (as the map screen does when it opens).
     */
    public Observable<Circle> getActiveCircleObservable() {
        return Observable.fromCallable(new Callable<Circle>() {
            @Override
            public Circle call() {
                if (Model.getCurrentUser() == null) {
                    DBProvider.getInstance(context);
                    FamilyMember fm = DBProvider.getCurrentFamilyMember();
                    if (fm != null) {
                        Model.addFamilyMembers(DBProvider.getUserContacts(fm));
                        Model.addFamilyMember(fm, true);
                    }
                }
                return getActiveCircle();
            }
        }).subscribeOn(Schedulers.io()).observeOn(mainThread);
    }
}
