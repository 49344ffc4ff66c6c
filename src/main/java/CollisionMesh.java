/*
 * Loads a triangle mesh and a uniform search grid from two resource streams, then finds the ground
 * under points in the x, y plane. load must run first: readVertices fills vertices, faces and the
 * x, y bounds, computePlanes derives one plane per face from them, and readCells builds the grid.
 * findFace finds the triangle under a point and stores the point in hitX and hitY. getGroundAt
 * reads those fields, so it must follow a successful findFace.
 */
import java.io.DataInputStream;

/**
* Objeto responsável pela malha de colisão de uma arena de jogo.
*/

public final class CollisionMesh
{
	//vértices (x, y, z), faces (três índices de vértice e um valor) e planos (normal e distância)
	private int[] vertices, faces;
	/**
	 * Four floats per face, in the same layout as faces, so one face offset indexes both arrays.
	 */
	private float[] planes;
    
	/**
	 * Point of the last hit from findFace, read by getGroundAt.
	 */
	private float hitX, hitY;
    
	private int gridWidth, gridHeight;
	/**
	 * These start at zero, so the bounds always include the origin.
	 */
	private int minX, maxX, minY, maxY;
	private int spanX, spanY;
	
	/**
	 * One list per grid cell, row by row; entries are offsets into faces, and an empty cell stays
	 * null.
	 */
	private int[][] cells;
	
	//carrega a malha, calcula os planos das faces e lê a grade de busca
	public final void load()
	{
		try
		{
			readVertices();
			computePlanes();

			readCells();
		}
		catch(Exception err) {}
	}
	
	private void readVertices()
	{
		try
		{
			final DataInputStream dis = ResourceLoader.openStream(-2147483612);

			short length = dis.readShort();

			vertices = new int[length * 3];

			int offset = 0;
			int x, y, z;
			
			while(offset < length * 3)
			{
				x = dis.readShort();
				y = dis.readShort();
				z = dis.readShort();
				
				vertices[offset++] = x;
				vertices[offset++] = y;
				vertices[offset++] = z;

				if(x < minX)
					minX = x;
				if(x > maxX)
					maxX = x;
				if(y < minY)
					minY = y;
				if(y > maxY)
					maxY = y;
			}
			
			spanX = maxX - minX + 1;
			spanY = maxY - minY + 1;

			length = dis.readShort();
			
			faces = new int[length * 4];

			offset = 0;
			
			for(int i = 0; i < length; i++)
			{
				// Vertex references are used as offsets into vertices, not as vertex numbers.
				faces[offset++] = dis.readShort();
				faces[offset++] = dis.readShort();
				faces[offset++] = dis.readShort();
				faces[offset++] = dis.readByte();
			}

			dis.close();
		}
		catch(Exception err) {}
	}
    
	private void computePlanes()
	{
		planes = new float[faces.length];
		
		final Vector3 temp = new Vector3()
			   ,side1 = new Vector3()
			   ,side2 = new Vector3();

        int offset = 0;

		for(int i = 0; i < faces.length; )
		{
			int index1 = faces[i++];
			int index2 = faces[i++];
			int index3 = faces[i++];
			
			// Skips the face value, which getGroundAt returns.
			i++;

			float
			
				x1 = vertices[index1++]
				,y1 = vertices[index1++]
				,z1 = vertices[index1]
			
				,x2 = vertices[index2++]
				,y2 = vertices[index2++]
				,z2 = vertices[index2]

				,x3 = vertices[index3++]
				,y3 = vertices[index3++]
				,z3 = vertices[index3];
            
			temp.set(x1, y1, z1);
			side1.set(x2 - x1, y2 - y1, z2 - z1);
			side2.set(x3 - x1, y3 - y1, z3 - z1);
						
			// The normal's direction follows the winding of the face.
			side1.cross(side2);

			side1.normalize();
			
			planes[offset++] = side1.x;
			planes[offset++] = side1.y;
			planes[offset++] = side1.z;
			// Stores d = -n·p1, so points on the face satisfy n·p + d = 0.
			planes[offset++] = -side1.dot(temp);
		}
	}
    
    private void readCells()
	{    
		try
		{
			final DataInputStream dis = ResourceLoader.openStream(-2147483613);

            gridWidth = dis.readShort();
            gridHeight = dis.readShort();

			cells = new int[gridWidth * gridHeight][];
			
			int length;

            for(int i = 0; i < gridWidth * gridHeight; i++)
			{
				if((length = dis.readShort()) > 0x00)
				{
					cells[i] = new int[length];

					for(int k = 0; k < length; k++)
						cells[i][k] = dis.readShort();
				}
			}

			dis.close();
		}
		catch(Exception err) {}
	}
	
	/**
	 * Scales the offset from the minimum by the grid size over the span; for minX -100, spanX 200,
	 * gridWidth 10 and x 50, the column is 150*10/200 = 7.
	 */
	private int cellIndex(int x, int y)
	{
		x -= minX;
		y -= minY;
		x *= gridWidth;
		x /= spanX;
		y *= gridHeight;
		y /= spanY;

		return y * gridWidth + x;
	}

	//procura a face que contém o ponto (x, y); devolve seu índice ou -1
	public final int findFace(Vector3 p)
	{
		final int

			   x = (int)p.x
			  ,y = (int)p.y
			  
			  ,cell[] = cells[cellIndex(x, y)]
			  
			  ,length = cell == null ? 0x00 : cell.length;
		
		int index = 0x00;
		
		for(int c = 0; c < length; c++)
		{
			index = cell[c];

            final int

						index1 = faces[index++]
						,index2 = faces[index++]
						,index3 = faces[index];
            
			// A match needs a non-negative result for all three edges; zero counts, so points on
			// an edge match.
			if((x - vertices[index1]) * (vertices[index1 + 1] - vertices[index2 + 1])
			 + (y - vertices[index1 + 1]) * (vertices[index2] - vertices[index1]) >= 0x00)
			{
				if((x - vertices[index2]) * (vertices[index2 + 1] - vertices[index3 + 1])
				 + (y - vertices[index2 + 1]) * (vertices[index3] - vertices[index2]) >= 0x00)
				{
					if((x - vertices[index3]) * (vertices[index3 + 1] - vertices[index1 + 1])
					 + (y - vertices[index3 + 1]) * (vertices[index1] - vertices[index3]) >= 0x00)
					{
						hitX = p.x;
						hitY = p.y;
						
						// index is cell[c] + 2 here, so this returns the face's start offset,
						// which also indexes its plane.
						return index - 0x02;
					}
				}
			}
		}

		return -1;
	}

	//recebe o índice devolvido por findFace; devolve o valor da face ou -1
	public final int getGroundAt(int faceIndex, Vector3 p, Vector3 normal)
	{
		if(faceIndex != -1)
		{
			float
			
				 x = planes[faceIndex++]
				,y = planes[faceIndex++]
				,z = planes[faceIndex++]
				,d = planes[faceIndex];
            
			normal.set(x, y, z);
			
			// Solves the plane equation for z at the hit point; with normal (0, 0, 1) and d = -5
			// the height is 5.
			p.set(	hitX,
					hitY,
					-(d + x * hitX + y * hitY) / z);

			// faceIndex now points at the fourth slot, the face value.
			return faces[faceIndex];
		}

		return -1;
	}
}
