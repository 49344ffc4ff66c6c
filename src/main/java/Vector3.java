/**
 * A point or direction in the arena.
 */
public final class Vector3 {

    public float x, y, z;

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Replaces this vector with this × v.
     */
    public void cross(Vector3 v) {
        set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public void normalize() {
        // A zero vector has length 0, so every component becomes NaN.
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        set(x / length, y / length, z / length);
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }
}
