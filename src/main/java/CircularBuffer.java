/**
 * Queue of sound commands for the Synthesizer; nothing is queued through it yet.
 */
public final class CircularBuffer
{
}
