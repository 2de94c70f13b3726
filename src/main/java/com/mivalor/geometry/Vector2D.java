package com.mivalor.geometry;

/// Describes a vector in 2D Cartesian coordinate system.
public final class Vector2D {
	/// || The vector on X axis
	private final double x;
	/// || The vector on Y axis
	private final double y;

	/// Constructs a vector in 2 dimensional space.
	public Vector2D(double x, double y){ this.x = x; this.y = y; }

	/// Gets the vector on X axis.
	public final double getX(){ return this.x; }
	/// Gets the vector on Y axis.
	public final double getY(){ return this.y; }

	@Override
	public final String toString(){
		return "{x: "+ this.x +", y: "+ this.y +"}";
	}

	/// Subtracts the vector r from the vector.
	public final Vector2D subtract(Vector2D r){ return new Vector2D(this.x - r.x, this.y - r.y); }

	/// Scalar product of the vector with other.
	public final double dot(Vector2D r)
	{
		return this.x * r.x + this.y * r.y;
	}
}
