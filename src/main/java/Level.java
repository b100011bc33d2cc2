/*
 * Holds one playable level in static fields: the scrolling background, the player, two pools of
 * enemies, a moving star and a health bottle, plus the time and spawn timers. MainCanvas builds
 * it with start(levelNum), then calls update(elapsed, keys), render and getOutcome each frame.
 * After a finished game, reset enters the score into the high-score table, and release drops all
 * images and characters. Star and bottle x positions are kept in sixteenths and become screen x by
 * shifting right 4 and adding GameScreen.scrollX and the 64 px screen centre. Even and odd levels
 * face opposite ways, which flips spawn sides, movement and start positions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field except the two images is static, so a new Level shares state with any earlier one;
 * start rebuilds that state.
 */
public class Level
{
	// Pontuação do jogador no nível atual
	public static int score;
	
	// Melhor pontuação (primeiro lugar nos highscores)
	public static int bestScore;
	
	// Tempo restante do nivel (em milissegundos)
	public static int timeLeft;
	
	// Estado do resultado: -1 = em progresso, 0 = completado, 1 = game over (jogador sem vidas)
	private static byte outcome;
	
	// Índice do nível atual (0 a 4)
	public static int levelIndex;
	
	// Gerenciador do cenário e do HUD
	private static GameScreen background;
	
	// Personagem do jogador
	private static Character player;
	
	// Dois grupos de inimigos (6 e 2 instâncias)
	private static Character[] enemies = {null, null, null, null, null, null};
	/**
	 * Slots are reused: an enemy is respawned only while its visible flag is false, so at most six
	 * enemies and two bosses are out at once.
	 */
	private static Character[] bosses = {null, null};
	
	// Imagens dos power-ups: estrela do nível e garrafa
	private Image starImage;
	private Image bottleImage;
	
	// Posição X atual da estrela em movimento (em subposições)
	private static int starX;
	
	// Frame atual da animação da estrela
	private static int starFrame;
	
	// Posição X da garrafa (em subposições) e frame da animação dela
	private static int bottleX;
	private static int bottleFrame;
	
	// Posições Y da estrela e da garrafa (em subposições)
	private static int starY = 960;
	/**
	 * In sixteenths: 960 >> 4 puts the star at y 60, and 1344 >> 4 puts the bottle at y 84.
	 */
	private static int bottleY = 1344;
	
	// Flags de ativação dos power-ups (true = visível/ativo)
	private static boolean starMoving;
	private static boolean bottleVisible;
	
	// Timer até o próximo spawn do primeiro grupo de inimigos
	static long enemySpawnTimer;
	
	// Timer até o próximo spawn do segundo grupo de inimigos
	static long bossSpawnTimer;
	
	// Índice atual no padrão de spawn de inimigos
	static int spawnIndex;
	
	// Padrão de spawn: quantidade de inimigos gerados à frente [0] e atrás [1] do jogador
	static final int[][] spawnPattern = {{1, 2, 3, 1, 2, 1, 3, 2, 2, 4}, {0, 2, 1, 2, 0, 2, 1, 0, 1, 0}};
	
	// Intervalo entre spawns conforme nivel (delays em milissegundos)
	static final int[] spawnIntervals = {9000, 8500, 8000, 7500, 7000};
	
	// Intervalo entre spawns do segundo grupo conforme nivel
	static final int[] bossSpawnDelays = {20000, 20000, 20000, 20000, 20000};
	
	// Construtor: inicializa outcome como -1 (em progresso) e nivel como 0
	public Level()
	{
		outcome = -1;
		
		levelIndex = 0;
	}
	
	// Atualiza todos game entidades (jogador, inimigos, power-ups) e gerencia o spawn
	public final void update(long elapsed, int keys)
	{
		// Contador Tempo restante
		timeLeft -= elapsed;
		
		if (timeLeft < 0)
		{
			// Depois do tempo acabar os timers de spawn correm em dobro
			enemySpawnTimer -= elapsed;
			bossSpawnTimer -= elapsed;
		}
		
		// Update do player
		player.update(elapsed, keys);
		
		// Update do primeiro grupo de inimigos
		for(int i = 0; i < enemies.length; i++)
		{
			// start must have filled every slot before update runs, since each entry is called
			// without a null check.
			enemies[i].update(elapsed, keys);
		}
		
		// Update do segundo grupo de inimigos
		for(int i = 0; i < bosses.length; i++)
		{
			bosses[i].update(elapsed, keys);
		}
		
		// Condição de derrota: player sem vidas
		if (player.lives < 0)
		{
			// Set here and not cleared; MainCanvas leaves gameplay on the same frame it reads 1.
			outcome = 1;
		}
		
		// Tenta spawnar o primeiro grupo
		spawnEnemies((int) elapsed);
		
		// Tenta spawnar o segundo grupo
		spawnBoss((int) elapsed);
		
		// Estrela em movimento
		if (starMoving)
		{
			// The star strip has three frames (0 to 2) and advances one frame per update. It moves
			// one sixteenth per millisecond, about 4.7 px in a 75 ms frame, leftward on odd
			// levels.
			if (++starFrame > 2)
			{
				starFrame = 0;
			}
			
			// Move a estrela na direção definida pela paridade do nível
			starX += levelIndex % 2 != 0 ? -elapsed : elapsed;
			
			// Checa colisão da estrela com o jogador
			starMoving = !player.collideWithPlayer(starX);
			
			// Desativa a estrela quando se afasta demais do jogador
			if (starX > (player.getTileX() + 300) << 4 || starX < (player.getTileX() - 300) << 4)
			{
				// The bounds are 300 player tile units either way, scaled to sixteenths: with
				// getTileX 100, the star stays active between -3200 and 6400.
				starMoving = false;
			}
		}
		
		// Garrafa visível
		if (bottleVisible)
		{
			// The bottle has two frames (0 and 1). Once refillHealth reports a pick-up at
			// bottleX, the bottle stays hidden until start or restart shows it again.
			if (++bottleFrame > 1)
			{
				bottleFrame = 0;
			}
			
			// Checa se o jogador pegou a garrafa
			bottleVisible = !player.refillHealth(bottleX);
		}
	}
	
	// Gera inimigos do primeiro grupo em intervalos fixos conforme o padrão de spawn
	private final void spawnEnemies(int elapsed)
	{
		// Decrementa o timer restante até o próximo spawn
		enemySpawnTimer -= elapsed;
		
		// Spawn apenas quando o timer fica negativo
		if (enemySpawnTimer < 0)
		{
			// Reseta timer com o intervalo específico do nivel
			enemySpawnTimer = spawnIntervals[levelIndex];
			
			// Avança para o próximo padrão no array, voltando ao início no final
			if (++spawnIndex >= spawnPattern[0].length)
			{
				// The index advances before it is read, so with spawnIndex at 0 the next wave uses
				// entry 1. The index is static and start does not reset it, so waves continue the
				// pattern across levels.
				spawnIndex = 0;
			}
			
			// Direção do nível (níveis ímpares invertem a direção)
			boolean leftSpawn = levelIndex % 2 != 0;
			
			// Spawn à frente do jogador (padrão [0])
			if (!leftSpawn && player.getTileX() > -872 || leftSpawn && player.getTileX() < 872)
			{
				// Quantidade de inimigos a gerar (1-4 do array de padrão)
				int countA = spawnPattern[0][spawnIndex];
				
				// Espaçamento entre inimigos no eixo X
				int offsetX = leftSpawn ? 40 : -40;
				
				// Posição inicial para começar a dispor os inimigos
				int startX = player.getTileX() + (offsetX << 2);
				
				// Itera sobre todos inimigos disponíveis e ativa os invisíveis
				for(int i = 0; i < enemies.length; i++)
				{
					// Example on an even level (offset -40) with the player at tile x 0 and a
					// count of 3: enemies go to -160, -200 and -240. Each is placed only in a slot
					// whose enemy is hidden, so fewer appear when slots are busy.
					if (enemies[i] != null && !enemies[i].visible)
					{
						// Respawn o inimigo em posição escalonada
						enemies[i].respawnAt(startX);
						
						// Diminui contador de inimigos a serem spawnados
						if (--countA <= 0)
						{
							break;
						}
						
						// Próxima posição de spawn (avança na direção)
						startX += offsetX;
					}
				}
			}
			
			// Spawn atrás do jogador (padrão [1])
			if (leftSpawn && player.getTileX() > 128 || !leftSpawn && player.getTileX() < -128)
			{
				// Quantidade de inimigos a gerar (0-2 do array de padrão)
				int countB = spawnPattern[1][spawnIndex];
				
				// Espaçamento entre inimigos no eixo X
				int offsetX = leftSpawn ? -40 : 40;
				
				// Posição inicial para começar a dispor os inimigos
				int startX = player.getTileX() + (offsetX << 2);
				
				// Itera sobre todos inimigos disponíveis e ativa os invisíveis
				for(int i = 0; i < enemies.length && countB > 0; i++)
				{
					// This wave also takes hidden enemies from the same pool, so both waves share
					// its six slots. On an even level with the player at -500 and a count of 2, they go to
					// -340 and -300; a count of 0 places none.
					if (enemies[i] != null && !enemies[i].visible)
					{
						// Respawn o inimigo em posição escalonada
						enemies[i].respawnAt(startX);
						
						// Diminui contador de inimigos a serem spawnados
						if (--countB <= 0)
						{
							break;
						}
						
						// Próxima posição de spawn (avança na direção)
						startX += offsetX;
					}
				}
			}
		}
	}
	
	// Gera um inimigo do segundo grupo, com direção baseada no nível
	public final void spawnBoss(int elapsed)
	{
		// Unlike spawnEnemies, the timer is reloaded only when a boss actually spawns. Once
		// negative, it retries every frame until the player is past 872 tile units in the level's direction
		// and a boss slot is free.
		bossSpawnTimer -= elapsed;
		
		if (bossSpawnTimer < 0)
		{
			boolean leftSpawn = levelIndex % 2 != 0;
			
			if (!leftSpawn && player.getTileX() < -872 || leftSpawn && player.getTileX() > 872)
			{
				// Deslocamento de spawn no eixo X
				int offsetX = (leftSpawn ? 40 : -40) << 2;
				
				// Posição de spawn
				int startX = player.getTileX() + offsetX;
				
				// Ativa o primeiro inimigo invisível do grupo
				for( int i = 0; i < bosses.length; i++ )
				{
					if (bosses[i] != null && !bosses[i].visible)
					{
						bosses[i].respawnAt(startX);
						
						// Lança a estrela na mesma posição se ela não estiver ativa
						if (!starMoving)
						{
							// The star starts from the spawned boss's position, converted to
							// sixteenths; a star already in flight is left alone.
							starX = startX << 4;
							
							starMoving = true;
						}
						
						// Reseta timer de spawn conforme o nível
						bossSpawnTimer = bossSpawnDelays[levelIndex];
						
						break;
					}
				}
			}
		}
	}
	
	// Renderiza o jogo (cenário, power-ups, inimigos, jogador, HUD)
	public final void render(Graphics graphics)
	{
		// Renderiza o cenário
		background.render(graphics);
		
		if (bottleVisible)
		{
			// Example: with bottleX -12000 and scrollX 700, x is -750 + 700 + 64 = 14.
			int x = (bottleX >> 4) + GameScreen.scrollX + 64;
			
			// Clipping to one 13x13 cell and shifting the vertical strip up by bottleFrame * 13
			// shows only the current frame; the star below does the same with 8x8 cells.
			graphics.setClip(x, bottleY >> 4, 13, 13);
			
			graphics.drawImage(bottleImage, x, (bottleY >> 4) - (bottleFrame * 13), Graphics.TOP | Graphics.LEFT);
			
			// The full 128x128 clip must be restored, or every later draw would be cut to this
			// cell.
			graphics.setClip(0, 0, 128, 128);
		}
		
		// Draw order sets the layering: bottle, enemies, bosses, player, then the star over them,
		// with the HUD last on top.
		for( int i = 0; i < enemies.length; i++ )
		{
			enemies[i].draw(graphics);
		}
		
		for( int i = 0; i < bosses.length; i++ )
		{
			bosses[i].draw(graphics);
		}
		
		player.draw(graphics);
		
		if (starMoving)
		{
			int x = (starX >> 4) + GameScreen.scrollX + 64;
			
			graphics.setClip(x, starY >> 4, 8, 8);
			
			graphics.drawImage(starImage, x, (starY >> 4) - (starFrame << 3), Graphics.TOP | Graphics.LEFT);
			
			graphics.setClip(0, 0, 128, 128);
		}
		
		background.drawHud(graphics);
	}
	
	// Retorna o resultado do level: -1 = em andamento, 0 = vitória, 1 = derrota
	public final byte getOutcome()
	{
		return outcome;
	}
	
	// Marca o nível como concluído (resultado 0)
	public static void setCompleted()
	{
		// Marks the level as completed, which MainCanvas shows as the level-complete screen; it is
		// static, so it can be called without the Level instance.
		outcome = 0;
	}
	
	// Libera imagens, personagens e cenário do nível
	public final void release()
	{
		// Only references are dropped; the arrays remain, holding null until start fills them
		// again.
		starImage = null;
		bottleImage = null;
		
		for( int i = 0; i < enemies.length; i++ )
		{
			enemies[i] = null;
		}
		
		for( int i = 0; i < bosses.length; i++ )
		{
			bosses[i] = null;
		}
		
		player = null;
		
		Character.releaseImages();
		
		// background is null before the first start, hence the check.
		if (background != null)
		{
			background.releaseImages();
			background = null;
		}
		
		System.gc();
	}
	
	// Inicializa o nível: cenário, personagens, inimigos e power-ups do nível levelNum
	public final void start(int levelNum)
	{
		//Chama a função que limpa os parametros
		release();
		
		// release has already run at this point, so the images and characters of a previous level
		// are freed before the new ones load.
		levelIndex = levelNum;
		
		outcome = -1;
		
		// Cria e carrega o cenário
		background = new GameScreen();
		
		background.loadLevel();
		
		// Carrega a imagem da estrela correspondente ao nível
		starImage = MainCanvas.loadImage("star" + String.valueOf(levelNum) + ".png");
		
		bottleImage = MainCanvas.loadImage("bottle.png");
		
		// Determina a direção baseado na paridade do nível:
		// Níveis pares (0, 2, 4) usam direção -1
		// Níveis ímpares (1, 3) usam direção 1
		int direction = levelIndex % 2 == 0 ? -1 : 1;
		
		// Create Player
		player = Character.createPlayer(0, levelIndex % 2 == 0);
		
		for( int i = 0; i < enemies.length; i++ )
		{
			// Even levels (direction -1) place enemies at 0, -250, ..., -1250; odd levels mirror
			// them to positive x.
			enemies[i] = Character.createBlack(direction * 250 * i);
		}
		
		for( int i = 0; i < bosses.length; i++ )
		{
			// Both boss slots start at the same x: -900 on even levels, 1100 on odd ones.
			bosses[i] = Character.createBoss(direction * 1000 + 100);
		}
		
		// Tempo do level em milissegundos
		timeLeft = 150000;
		
		// Reinicia timers de spawn
		enemySpawnTimer = 2000;
		// The first front wave comes after 2 s and the first side attempt after 0.5 s. The bottle
		// goes to (direction * 3000) / 4: -750 on even levels (-12000 in sixteenths), 750 on odd
		// ones.
		bossSpawnTimer = 500;
		
		// Posiciona a garrafa a 3/4 da distância na direção do nível
		bottleX = (direction * 1000 * 3) / 4 << 4;
		
		// Ativa a garrafa na fase
		bottleVisible = true;
	}
	
	// Reinicia level atual: desativa inimigos, reseta tempo e timers de spawn, reativa a garrafa
	public static void restart()
	{
		// Leaves the player, star, outcome and score as they are, and needs start to have filled
		// both arrays, since each entry is dereferenced.
		for( int i = 0; i < enemies.length; i++ )
		{
			enemies[i].visible = false;
		}
		
		for( int i = 0; i < bosses.length; i++ )
		{
			bosses[i].visible = false;
		}
		
		timeLeft = 150000;
		
		enemySpawnTimer = 2000;
		bossSpawnTimer = 500;
		
		bottleVisible = true;
	}
	
	// Reset do jogo: volta ao level 0, limpa outcome, insere a pontuação nos highscores (1-5) e zera score
	// Usado após game over ou conclusão do jogo
	public final void reset()
	{
		// Marca o resultado como em progresso
		outcome = -1;
		
		// Volta o índice para o nível 0
		levelIndex = 0;
		
		// Reseta o jogador, se existir
		if (player != null)
		{
			player.reset();
		}
		
		// Percorre top 5 high scores e encontra primeira posição com score menor
		for( int i = 0; i < MainCanvas.highScores.length; i++ )
		{
			// Checa se a pontuação entra nesta posição
			if (MainCanvas.highScores[i] < score)
			{
				// Desloca as pontuações seguintes uma posição para baixo
				for( int j = MainCanvas.highScores.length - 1; j > i; j-- )
				{
					// Shifting from the bottom up overwrites the last entry, so the lowest score
					// drops out. Example: [500, 300, 200, 100, 0] with score 250 stops at i = 2
					// and gives [500, 300, 250, 200, 100]. The test is strict, so a tie does not
					// displace a stored score, and a score of 0 never enters a table of
					// non-negative scores.
					MainCanvas.highScores[j] = MainCanvas.highScores[j - 1];
				}
				
				MainCanvas.highScores[i] = score;
				
				break;
			}
		}
		
		// Atualiza o melhor global (rank 1)
		bestScore = MainCanvas.highScores[0];
		
		// Zeroing the static score here is what keeps it from carrying into the next game; between
		// levels it carries over.
		score = 0;
	}
}
