package tv.soldevik.solo.listeners;

public interface FFMpegSimpleListener {
    public abstract void onSuccess(String mp3OutputPath);
    public abstract void onFailure(String mp3OutputPath);
}
