/*
 * Bundles connection settings (host, port, client id, username, password, an encrypt string, a
 * will, and a list of topics each with a qos number) so they can pass through Android Parcels. The
 * outer class and its two nested types each write and read their fields in matching order. The
 * will is nested as a self-describing parcelable, while the topics go in as a typed list.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Subscription implements Parcelable {
    public String host;
    public int port;
    public Will will;
    public String clientId;
    public String username;
    public String password;
    public String encrypt;
    /**
     * The list is initialized at its declaration, so the Parcel constructor can fill it with
     * readTypedList and the no-arg constructor yields an empty list rather than null.
     */
    public ArrayList<SubscribeTopic> topics = new ArrayList<>();

    public Subscription() {}


    private Subscription(Parcel in) {
        host = in.readString();
        port = in.readInt();
        // The class loader lets readParcelable resolve Will from the class name that
        // writeParcelable recorded, and a null will round-trips as null.
        will = in.readParcelable(Will.class.getClassLoader());
        clientId = in.readString();
        username = in.readString();
        password = in.readString();
        // The topics sit between password and encrypt in the stream, so encrypt must be read last
        // to match writeToParcel.
        in.readTypedList(topics, SubscribeTopic.CREATOR);
        encrypt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeInt(port);
        // writeParcelable records Will's class name before its fields, whereas writeTypedList
        // below writes no class names and relies on the reader to supply the CREATOR.
        dest.writeParcelable(will, flags);
        dest.writeString(clientId);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeTypedList(topics);
        dest.writeString(encrypt);
    }

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    /**
     * Holds a will as a topic, a qos number and a payload string, all parcelled in declaration
     * order.
     */
    public static class Will implements Parcelable {
        public String topic;
        public int qos;
        public String payload;

        public Will() {

        }

        private Will(Parcel in) {
            topic = in.readString();
            qos = in.readInt();
            payload = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(topic);
            dest.writeInt(qos);
            dest.writeString(payload);
        }

        public static final Creator<Will> CREATOR = new Creator<Will>() {
            @Override
            public Will createFromParcel(Parcel in) {
                return new Will(in);
            }

            @Override
            public Will[] newArray(int size) {
                return new Will[size];
            }
        };
    }

    /**
     * Holds one topic entry with its qos. Subscription reads these back through this CREATOR when
     * it fills topics.
     */
    public static class SubscribeTopic implements Parcelable {
        public String topicName;
        public int qos;

        public SubscribeTopic() {

        }

        private SubscribeTopic(Parcel in) {
            topicName = in.readString();
            qos = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(topicName);
            dest.writeInt(qos);
        }

        public static final Creator<SubscribeTopic> CREATOR = new Creator<SubscribeTopic>() {
            @Override
            public SubscribeTopic createFromParcel(Parcel in) {
                return new SubscribeTopic(in);
            }

            @Override
            public SubscribeTopic[] newArray(int size) {
                return new SubscribeTopic[size];
            }
        };
    }
}
