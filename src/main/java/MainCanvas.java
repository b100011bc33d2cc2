/*
 * Runs a full-screen game shell. The constructor starts a thread that loads the saved scores. That
 * thread then loops at no less than 75 ms per frame and forces a synchronous paint each frame,
 * until screenState becomes -1. Key callbacks keep a bitmask in keyState. paint turns it into
 * per-frame edges (keysPressed, keysReleased) and hands control to drawScreen, a state machine
 * that draws the logo, menu, help, credits, level select, gameplay and result screens. The shared
 * stateCounter means something different in each state and is reset on every transition. On exit
 * the scores and unlocked level are written back to the record store before the MIDlet is
 * destroyed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared with Level, which reads and writes highScores directly; only
 * game, aboutLines and helpLines belong to the instance.
 */
public class MainCanvas extends FullCanvas implements Runnable {
	
	//Timer para efeito de blink na tela do menu
	int blinkTimer = 200;

	// Vértices do polígono que cobre a tela inteira (fundo translúcido)
	private static final int[] xPoints = new int[] {0, 128, 128, 0};
	/**
	 * The one quad is shared by the help, credits and highscore screens for their translucent
	 * overlay.
	 */
	private static final int[] yPoints = new int[] {0, 0, 128, 128};
	
	// Armazena estados de teclas
	static int keysPressed  = 0;
	/**
	 * Holds the mask of the most recent key from keyToMask; keyPressed and keyRepeated overwrite
	 * it rather than OR-ing, so only the latest key's bit is kept.
	 */
	private static int keyState        = 0;
	/**
	 * keyState as seen at the previous paint; comparing the two yields the edge masks.
	 */
	private static int prevKeyState    = 0;
	/**
	 * Bits of keys released before any paint saw them down; a nonzero value makes paint clear
	 * keyState after the frame, so a tap between two frames is still handled for exactly one
	 * frame.
	 */
	private static int pendingReleases = 0;
	/**
	 * Bits that were held at the previous paint and are not held now.
	 */
	private static int keysReleased    = 0;
	
	// Atraso no input (cooldown entre eventos de tecla)
	private static int inputCooldown = 0;
	
	// Estado de pausa do jogo
	private static boolean paused = false;
	
	// Deltas de tempo para controle de taxa de quadros
	private static long lastFrameTime;
	/**
	 * Milliseconds between the starts of the last two loop iterations, passed to Level.update as
	 * elapsed time.
	 */
	private static long frameDelta;
	
	// Som atual em reprodução
	static Sound music = null;
	
	// Máquina de estados para navegação entre telas do jogo
	// -1=sair, 0=logo inicial, 1=menu, 2=ajuda, 3=créditos, 4=seleção de nível/jogo,
	// 5=game over, 6=nivel completo, 8=highscores
	private static byte screenState = -1;
	/**
	 * Reused by every state: frames shown in the logo and result screens, the highlighted item in
	 * the menu, the first visible line in help, and the phase in level select (below 50 choosing,
	 * 50 to 59 loading, 60 and up playing).
	 */
	private static int stateCounter = 0;
	
	private static byte resetFlag = 0;
	
	// Fontes cacheadas com altura
	static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Heights are read once so layout code need not query the fonts each frame.
	 */
	static int boldFontHeight = boldFont.getHeight();
	static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int plainFontHeight = plainFont.getHeight();
	
	// Imagens cacheadas para evitar recarregamento
	private static Image titleImage;
	/**
	 * Loaded on first use by drawEmptyStar and dropped when leaving level select or before a level
	 * loads, so it is reloaded afterwards.
	 */
	private static Image emptyImage;
	
	// Nivel atual sendo jogado
	static int level = 0;
	
	// Nivel maximo desbloqueado no jogo
	static byte maxLevelUnlocked = 0;
	
	// Cores por nivel
	private static final int RGB_COLORS[] = { 0xAF00, 0x00AF, 0xAF00AF, 0xAFAF00, 0xAF0000 };
	
	// Itens do menu principal
	private static final String menuItems[] = { "PLAY GAME", "CREDITS", "HELP", "HIGHSCORE", "EXIT" };
	
	// Linhas do texto 'Sobre' e 'Ajuda' (carregadas sob demanda)
	private String[] aboutLines;
	/**
	 * Null until the help screen is first shown; the level loader clears it again to free memory.
	 */
	private String[] helpLines;
	
	// Instância do nível em jogo
	Level game;
	
	// Dados brutos do record store para salvar progresso
	private static byte recordBuffer[] = new byte[ 21 ];
	
	// Top 5 highscores persistentes
	public static int[] highScores =
	{
		0, 0, 0, 0, 0
	};
	
	/**
	 * The canvas is made current before the loop thread starts, so run begins with this screen
	 * already shown.
	 */
	MainCanvas()
	{
		// Inicia o canvas e a thread de jogo
		level = 0;
		resetFlag = 0;
		
		Display.getDisplay(PNMidlet.instance).setCurrent(this);
		
		// Inicia thread de jogo
		new Thread(this).start();
	}
	
	// Reativa o canvas depois de pausar
	public final void resume()
	{
		// Only a paused canvas is made current again; either way a repaint is queued so the screen
		// is redrawn.
		if (paused)
		{
			paused = false;
			
			Display.getDisplay(PNMidlet.instance).setCurrent(this);
		}
		
		this.repaint();
	}
	
	// Pausa o desenho do jogo
	public final void pause()
	{
		// While set, the loop skips repaints and paint returns right after updating the key edges,
		// so nothing is drawn and the game is not updated.
		paused = true;
	}
	
	// Libera o objeto Sound atual
	public final void releaseMusic()
	{
		// Clearing the field after release lets a later null check tell that no Sound is held; the
		// gc call asks the VM to reclaim it.
		if (music != null)
		{
			music.release();
			
			music = null;
		}
		
		System.gc();
	}
	
	// Loop principal do jogo — desenha e limita cada quadro a no mínimo 75ms
	// Cada iteração é um quadro: repaint() dispara paint(), depois espera até o próximo intervalo.
	// O render guard (!paused) impede desenho enquanto paused=true.
	public final void run()
	{
		// Scores must be loaded before the first frame, because the highscore screen and the
		// unlock limit in level select read them.
		loadScores();
		
		// Começa pela tela de logo inicial
		screenState = 0;
		// Seeds the frame clock so the first frameDelta is near zero.
		lastFrameTime = System.currentTimeMillis();
		
		// Only the EXIT menu item sets -1, which ends the loop.
		while (screenState != -1)
		{
			Thread.yield();
			
			// Desconta o cooldown de input por quadro (decrementa até zero)
			if (inputCooldown > 0)
			{
				// inputCooldown counts frames, not milliseconds; while it is above zero the key
				// handlers ignore presses.
				inputCooldown--;
			}
			
			// Calcula o tempo decorrido desde o último quadro
			frameDelta = System.currentTimeMillis() - lastFrameTime;
			// lastFrameTime marks the start of this frame; waitUntil, both here and inside
			// drawScreen, measures from it.
			lastFrameTime = System.currentTimeMillis();
			
			if (!paused)
			{
				// Dispara paint() e espera pela conclusão antes de prosseguir
				this.repaint();
				// serviceRepaints blocks until paint has run, so the game logic inside paint
				// finishes before the frame wait starts and frames never overlap.
				this.serviceRepaints();
			}
			
			// Aguarda o tempo restante para totalizar 75 ms por quadro
			waitUntil(75L);
		}
		
		// Salva highscores e encerra a aplicação
		saveScores();
		
		PNMidlet.instance.destroyApp(true);
	}
	
	// Chamado indiretamente por repaint()/serviceRepaints() no run loop, nunca diretamente
	protected final void paint( Graphics graphics )
	{
		// A bit counts as pressed if it is held now but was not held at the previous paint.
		// Example: prevKeyState 0 and keyState 0x4 give keysPressed 0x4. On the next paint, with
		// the key still held, both are 0x4 and keysPressed is 0, so a held key acts only once.
		keysPressed  = ~prevKeyState & keyState;
		keysReleased =  prevKeyState & (~keyState);
		prevKeyState = keyState;
		
		// The edges are updated even while paused, so a key held across the pause does not fire
		// again on resume.
		if (paused)
		{
			return;
		}
		
		
		drawScreen( graphics );
		
		// A key released before a frame saw it was kept in keyState so this frame could see the
		// press; it is cleared now. keyState is zeroed as a whole, which also drops any other bit
		// in it.
		if (pendingReleases != 0)
		{
			keyState = 0;
		}
		
		pendingReleases = 0;
	}
	
	// Espera ocupada até que o horário atual atinja lastFrameTime + waitTime
	public final void waitUntil(long waitTime)
	{
		// Busy-waits with yield, measured from lastFrameTime (the start of the current frame)
		// rather than from the call. So waitUntil(75) pads the whole frame to 75 ms and returns at
		// once if the frame already took longer.
		while (System.currentTimeMillis() - lastFrameTime < waitTime)
		{
			Thread.yield();
		}
	}
	
	protected final void keyPressed(int keyCode)
	{
		if (inputCooldown > 0)
		{
			return;
		}
		
		// The mask replaces keyState, so pressing a second key while holding another drops the
		// first key's bit.
		keyState = keyToMask(keyCode);
	}
	
	protected final void keyRepeated(int keyCode)
	{
		if (inputCooldown > 0)
		{
			return;
		}
		
		keyState = keyToMask(keyCode);
	}
	
	protected final void keyReleased(int keyCode)
	{
		// If the last paint already saw the key down, its bit is cleared at once. Otherwise the
		// press has not been seen yet, so the release is deferred through pendingReleases until
		// after the next frame.
		if ((prevKeyState & keyToMask(keyCode)) != 0)
		{
			keyState &= ~keyToMask(keyCode);
		}
		else
		{
			pendingReleases |= keyToMask(keyCode);
		}
	}
	
	// Converte código de tecla para bitmask interno (bits: U,D,L,R,soft keys,centro,1-9,0,*,#)
	private int keyToMask( int keyCode )
	{
		// Negative codes are the device's direction, select and soft keys. Unknown codes map to 0:
		// on press this empties keyState, and on release it adds nothing to pendingReleases.
		switch( keyCode )
		{
			case -10: return 0x40; // Tecla enviar
			case -7: return 0x20; // Soft key direita
			case -6: return 0x10; // Soft key esquerda
			case -5: return 0x80; // Tecla direcional do meio
			case -4: return 0x8; // Direcional pra direita
			case -3: return 0x4; // Direcional pra esquerda
			case -2: return 0x2; // Direcional pra baixo
			case -1: return 0x1; // Direcional pra cima
			
			case Canvas.KEY_POUND: return 0x80000; // Tecla #
			case Canvas.KEY_STAR: return 0x40000; // Tecla *
			
			case Canvas.KEY_NUM0: return 0x20000; // Tecla numérica 0
			case Canvas.KEY_NUM1: return 0x100; // Tecla numérica 1
			case Canvas.KEY_NUM2: return 0x200; // Tecla numérica 2
			case Canvas.KEY_NUM3: return 0x400; // Tecla numérica 3
			case Canvas.KEY_NUM4: return 0x800; // Tecla numérica 4
			case Canvas.KEY_NUM5: return 0x1000; // Tecla numérica 5
			case Canvas.KEY_NUM6: return 0x2000; // Tecla numérica 6
			case Canvas.KEY_NUM7: return 0x4000; // Tecla numérica 7
			case Canvas.KEY_NUM8: return 0x8000; // Tecla numérica 8
			case Canvas.KEY_NUM9: return 0x10000; // Tecla numérica 9
			
			default:   return 0;
		}
	}
	
	// Lê um inteiro de 4 bytes a partir de um índice de palavra no buffer (big-endian)
	private static int readInt( byte buffer[], int index )
	{
		// index counts 4-byte words, not bytes: index 2 reads buffer[8..11], with buffer[8] as the
		// most significant byte. Each byte is masked with 0xFF before shifting so a negative byte
		// does not sign-extend over the higher bits.
		return ( 0xFF & buffer[ index * 4 ] ) << 24 | ( 0xFF & buffer[ index * 4 + 1 ] ) << 16 | ( 0xFF & buffer[ index * 4 + 2 ] ) << 8 | ( 0xFF & buffer[ index * 4 + 3 ] );
	}
	
	// Escreve um inteiro na posição dada do buffer como 4 bytes big-endian
	private static void writeInt( int value, byte buffer[], int index )
	{
		// Mirrors readInt: index 2 writes bytes 8 to 11, most significant first, so a value
		// written here reads back unchanged.
		buffer[ index * 4 ]     = (byte)( (value & ~0xFFFFFF) >> 24 );
		buffer[ index * 4 + 1 ] = (byte)( (value & 0xFF0000) >> 16 );
		buffer[ index * 4 + 2 ] = (byte)( (value & 0xFF00)   >> 8 );
		buffer[ index * 4 + 3 ] = (byte)(value & 0xFF);
	}
	
	// Carrega scores salvos do RMS (key "kff"), lê nível máximo desbloqueado do último byte do registro
	// Os 5 highscores são armazenados em recordBuffer[0-19] (formato big-endian)
	private static final void loadScores()
	{
		// Layout of the 21-byte recordBuffer: bytes 0 to 19 hold the five scores as big-endian
		// words 0 to 4, and byte 20 holds maxLevelUnlocked. An exception thrown before the scores
		// are read leaves highScores and maxLevelUnlocked at their current values.
		try
		{
			// Abre o RecordStore ("createIfNecessary" = true) para ler scores salvos
			RecordStore rs = RecordStore.openRecordStore( "kff", true );
			
			// The store keeps one record. On a new store the first addRecord gets id 1, which is
			// why every read and write uses record 1.
			if (rs.getNumRecords() > 0)
			{
				// Registro 1 existe: carrega os dados do score
				rs.getRecord( 1, recordBuffer, 0 );
				
				// Lê o nível máximo desbloqueado salvo no último byte do recordBuffer
				maxLevelUnlocked = recordBuffer[ recordBuffer.length - 1 ];
			}
			else
			{
				// Primeira execução: cria um registro com tudo zerado
				rs.addRecord( recordBuffer, 0, recordBuffer.length );
				
				// On the first call the buffer is still all zero, so a new player starts with five
				// zero scores and only the first level unlocked.
				maxLevelUnlocked = 0;
			}
			
			// Lê os 5 highscores (inteiros de 4 bytes do recordBuffer)
			for( int i = 0; i < highScores.length; i++ )
			{
				highScores[ i ] = readInt( recordBuffer, i );
			}
			
			// The HUD's high score is the first place of the table just read.
			Level.bestScore = highScores[ 0 ];
			
			// Fecha o RecordStore
			rs.closeRecordStore();
		}
		catch( Exception e ) { }
	}
	
	// Salva scores no RMS sobrescrevendo o primeiro registro, persiste highscores em big-endian + nível em byte final
	// Esta função sobrescreve o registro existente pra atualizar os scores, coloca o maxLevelUnlocked
	// no último byte do recordBuffer e atualiza no RMS.
	private static final void saveScores()
	{
		// Codifica os 5 highscores em bytes big-endian no recordBuffer
		for( int i = 0; i < highScores.length; i++ )
		{
			writeInt( highScores[ i ], recordBuffer, i );
		}
		
		// If the store cannot be opened the exception is caught and nothing is saved; loadScores
		// at start-up is what creates it.
		try
		{
			// Abre o RecordStore ("createIfNecessary" = false — deve já existir)
			RecordStore rs = RecordStore.openRecordStore( "kff", false );
			
			// Se o registro existe, sobrescreve os dados
			if (rs.getNumRecords() > 0)
			{
				// Escreve o nível máximo desbloqueado no último byte do recordBuffer
				recordBuffer[ recordBuffer.length - 1 ] = maxLevelUnlocked;
				
				// The whole record is overwritten, so the scores and the unlocked level are always
				// saved together.
				rs.setRecord( 1, recordBuffer, 0, recordBuffer.length );
			}
			
			// Fecha o RecordStore
			rs.closeRecordStore();
		}
		catch( Exception e ) { }
		
		System.gc();
	}
	
	// Carrega imagem do JAR, chamando System.gc() antes de cada carga
	// Se o arquivo não puder ser carregado, captura a exceção, grava o nome no stdout e retorna null.
	public static final Image loadImage( String path )
	{
		try
		{
			// Solicita ao sistema que libere memória de objetos não referenciados (sugestivo, VM pode ignorar)
			System.gc();
			
			// Carrega a imagem do pacote JAR usando o prefixo "/" (indica raiz do classpath)
			return Image.createImage( "/" + path );
		}
		catch (Exception e)
		{
			// Loga o nome do arquivo que não foi carregado e retorna null
			System.out.println( path );
			
			return null;
		}
	}
	
	// Desenha imagem title.png ancorada em TOP|LEFT no canto (0, 0)
	// Carrega a imagem lazy, verifica se já existe (titleImage) antes de carregar do resources.
	// Chamado nas telas MENU, HELP, CREDITS e HIGHSCORE como fundo compartilhado.
	private final void drawTitle( Graphics graphics )
	{
		// Carrega a imagem do título apenas uma vez (lazy loading)
		if (titleImage == null)
		{
			// Also reloads title.png after the level loader has set titleImage to null to free
			// memory.
			titleImage = loadImage( "title.png" );
		}
		
		// Desenha a imagem a partir do canto superior esquerdo
		graphics.drawImage( titleImage, 0, 0, Graphics.TOP | Graphics.LEFT );
	}
	
	// Desenha o fundo dos diálogos de nível: tela preenchida + retângulo na cor do nível + title_empty0.png por cima
	// O emptyImage é lazy-loaded, o fundo 0xCC9966 ocupa a tela inteira, e um retângulo colorido (parâmetro rgbColor)
	// é desenhado atrás da imagem empty em (35, 27) com tamanho da imagem. A cor varia por nível através do array RGB_COLORS.
	private final void drawEmptyStar( Graphics graphics, int rgbColor )
	{
		// The image size also sets the size of the coloured rectangle below. Because the rectangle
		// is drawn first, the level colour shows only where the image is transparent.
		if (emptyImage == null)
		{
			emptyImage = loadImage( "title_empty0.png" );
		}
		
		// Cor de fundo (0xCC9966)
		graphics.setColor( 0xCC9966 );
		
		// Preenche toda a tela com o fundo
		graphics.fillRect( 0, 0, 128, 128 );
		
		// Define a cor do retângulo que fica atrás da imagem empty
		graphics.setColor( rgbColor );
		
		// Desenha o retângulo em (35, 27) com tamanho da imagem emptyImage
		graphics.fillRect( 35, 27, emptyImage.getWidth(), emptyImage.getHeight() );
		
		// Desenha a imagem emptyImage sobre o retângulo
		graphics.drawImage( emptyImage, 35, 27, Graphics.TOP | Graphics.LEFT );
	}
	
	// Desenha a tela correspondente ao screenState e trata o input dela
	private final void drawScreen( Graphics graphics )
	{
		// Verifica se a tecla "0" (código Canvas.KEY_NUM0) acabou de ser pressionada
		// keysPressed é calculado em paint() como (keyState & ~prevKeyState), ou seja, as teclas pressionadas neste quadro.
		// Ao pressionar "0", inverte o estado global de SoundManager.enabled (ligado -> desligado, ou desligado -> ligado).
		if ((keysPressed & 0x20000) != 0)
		{
			// Checked before the state switch, so 0 toggles sound on every screen, including
			// during play.
			SoundManager.enabled = !SoundManager.enabled;
		}
		
		// Sistema de navegação entre telas do jogo usando máquina de estados
		switch ( screenState )
		{
			// Estado 0: Tela inicial com a imagem b_aim.png por 20 quadros
			case 0:
				// Primeira iteração: carrega a imagem inicial
				if (stateCounter == 0)
				{
					// titleImage briefly holds the logo image; it is swapped for title.png at
					// frame 20 so drawTitle later finds the right image.
					titleImage = loadImage( "b_aim.png" );
				}
				// Após 20 frames: transiciona para o menu principal (estado 1)
				else if (stateCounter == 20)
				{
					// Libera a imagem anterior para economizar memória
					titleImage = null;
					
					// Dropping the logo reference and requesting a collection lets it be reclaimed
					// before title.png is loaded.
					System.gc();
					
					// Aguarda 100ms para dar tempo ao GC coletar a memória
					waitUntil( 100 );
					
					// Carrega a imagem do título principal
					titleImage = loadImage( "title.png" );
					
					// Toca a música de introdução do jogo
					SoundManager.instance.playIntro();
					
					// Configura o contador para -1 para que será incrementado para 0 abaixo
					// Proximo estado será o Menu Inicial
					stateCounter = -1;
					// At no less than 75 ms per frame, 20 frames keep the logo up for at least
					// about 1.5 s.
					screenState = 1;
				}
				
				// Incrementa o contador de frames a cada iteração do loop
				stateCounter++;
				
				// Desenha a imagem centralizada na tela
				graphics.drawImage( titleImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER );
				
				break;
			
			// Estado 1: Menu principal do jogo
			case 1:
				// Libera o nível atual quando retorna ao menu
				if (game != null)
				{
					// Releasing here means each game started from the menu gets a fresh Level in
					// the loader.
					game.release();
					game = null;
					
					System.gc();
				}
				
				// Desenha o título do jogo como fundo
				drawTitle( graphics );
				
				graphics.setFont( boldFont );
				graphics.setColor( 0x963F11 );
				// stateCounter is the index of the highlighted item, so it must stay within 0 to
				// 4; the wrap-around below keeps it there.
				graphics.drawString( menuItems[stateCounter], 64, 120 - (boldFontHeight >> 1), Graphics.TOP | Graphics.HCENTER );
				
				// blinkTimer counts down only on this screen. The hint is drawn while blinkTimer %
				// 16 is below 12, which is 12 frames on and 4 off. It disappears for good after
				// 200 frames, at least 15 s.
				if (blinkTimer > 0)
				{
					blinkTimer--;
					if (blinkTimer % 16 < 12)
					{
						graphics.setFont( plainFont );
						graphics.setColor( 0xAF0000 );
						graphics.drawString( "Press [5] to select", 64, 84, Graphics.TOP | Graphics.HCENTER );
						graphics.drawString( "[left/right] to browse", 64, 98, Graphics.TOP | Graphics.HCENTER );
					}
				}
				// Navegação para a esquerda (tecla 4=0x800, LEFT=0x4)
				if ((keysPressed & (0x800 | 0x4)) != 0)
				{
					// Wraps around: left from item 0 (PLAY GAME) goes to item 4 (EXIT).
					stateCounter--;
					if (stateCounter < 0)
					{
						stateCounter = menuItems.length - 1; // Volta para a última opção
					}
					SoundManager.instance.playWarning();
				}
				
				// Navegação para a direita (tecla 6=0x2000, RIGHT=0x8)
				if ((keysPressed & (0x2000 | 0x8)) != 0)
				{
					stateCounter++;
					if (stateCounter >= menuItems.length)
					{
						stateCounter = 0; // Volta para a primeira opção
					}
					SoundManager.instance.playWarning();
				}
				
				// Confirmação da seleção (tecla 5=0x1000, centro=0x80, soft key esquerda=0x10)
				if ((keysPressed & (0x1000 | 0x80 | 0x10)) != 0)
				{
					// Navega para a tela correspondente baseado na opção selecionada
					switch ( stateCounter )
					{
						// stateCounter is set to 0 on every choice because each target screen uses
						// it for its own counting.
						case 0:
							stateCounter = 0;
							screenState = 4; // Seleção de nível
							break;
						case 1:
							stateCounter = 0;
							screenState = 3; // Créditos
							break;
						case 2:
							stateCounter = 0;
							screenState = 2; // Ajuda
							break;
						case 3:
							stateCounter = 0;
							screenState = 8; // Highscores
							break;
						case 4:
							// Sai do jogo
							stateCounter = 0;
							// -1 ends the run loop after this frame, and the loop then saves and
							// exits.
							screenState = -1;
							break;
					}
				}
				break;
			
			// Estado 2: Menu de Ajuda (HELP) com rolagem
			case 2:
				// Desenha o título e carrega o texto de ajuda
				drawTitle( graphics );
				
				// Loaded once and kept across visits until the level loader clears it.
				if (helpLines == null)
				{
					helpLines = loadTextLines( "/help", this );
				}
				
				// Desenha um fundo escuro translúcido (ARGB 0x9F4C3E20)
				DirectUtils.getDirectGraphics( graphics ).fillPolygon( xPoints, 0, yPoints, 0, 4, 0x9F4C3E20 );
				
				graphics.setFont( plainFont );
				graphics.setColor( 0xFFFFFF );
				
				// Limita o contador de linhas para evitar scroll indefinido
				if (stateCounter < 0)
				{
					// Keeps the first drawn line between 0 and length - 2. With 25 lines, pressing
					// down from 20 gives 30, which is cut back to 23 before drawing, leaving the
					// last two lines on screen.
					stateCounter = 0;
				}
				else if (stateCounter >= helpLines.length - 2)
				{
					stateCounter = helpLines.length - 2;
				}
				
				// Desenha as linhas da ajuda a partir do índice stateCounter, recortadas à área de texto
				graphics.setClip( 0, 10, 128, 100 );
				// i walks the text from the top line while c counts screen rows 10 px apart; the
				// clip from y 10 to 109 shows 10 rows and hides the rest of the loop's output.
				for( int i = stateCounter, c = 0; i < helpLines.length; i++, c++ )
				{
					graphics.drawString( helpLines[ i ], 64, 10 + c * 10, Graphics.TOP | Graphics.HCENTER );
				}
				
				// Reseta a região de clipping da tela
				graphics.setClip( 0, 0, 128, 128 );
				graphics.setColor( 0xFFFF00 );
				graphics.setFont( boldFont );
				
				// Desenha o botão de voltar no canto inferior direito
				graphics.drawString( "Back", 128, 128, Graphics.BOTTOM | Graphics.RIGHT );
				
				// Rola para cima o texto de ajuda (UP=0x1)
				if ((keysPressed & 0x1) != 0)
				{
					stateCounter -= 10;
				}
				
				// Rola para baixo o texto de ajuda (DOWN=0x2)
				if ((keysPressed & 0x2) != 0)
				{
					stateCounter += 10;
				}
				
				// Voltar para menu (soft key direita)
				if ((keysPressed & 0x20) != 0)
				{
					stateCounter = 0;
					screenState = 1; // Retorna ao menu principal
				}
				
				break;
			
			// Estado 3: Tela de Créditos/Sobre
			case 3:
				// Desenha o título e carrega o texto dos créditos
				drawTitle( graphics );
				
				if (aboutLines == null)
				{
					aboutLines = loadTextLines( "/about", this );
				}
				
				// Desenha um fundo escuro translúcido (ARGB 0x9F4C3E20)
				DirectUtils.getDirectGraphics( graphics ).fillPolygon( xPoints, 0, yPoints, 0, 4, 0x9F4C3E20 );
				
				graphics.setFont( plainFont );
				graphics.setColor( 0xFFFFFF );
				// Credits do not scroll: every line is drawn from y 10, and the clip hides
				// anything below y 118.
				graphics.setClip( 0, 10, 128, 108 );
				
				// Desenha todas as linhas do texto de créditos
				for( int i = 0; i < aboutLines.length; i++ )
				{
					graphics.drawString( aboutLines[ i ], 64, 10 + i * 10, Graphics.TOP | Graphics.HCENTER );
				}
				
				// Reseta a região de clipping da tela
				graphics.setClip( 0, 0, 128, 128 );
				graphics.setColor( 0xFFFF00 );
				graphics.setFont( boldFont );
				
				// Desenha o botão de voltar no canto inferior direito
				graphics.drawString( "Back", 128, 128, Graphics.BOTTOM | Graphics.RIGHT );
				
				// Voltar para menu (soft key direita)
				if ((keysPressed & 0x20) != 0)
				{
					stateCounter = 0;
					screenState = 1; // Retorna ao menu principal
				}
				
				break;
			
			// Estado 4: Seleção de Nível
			case 4:
				// Chama o renderizador de nível que lida com a seleção, carregamento e gameplay
				drawLevelSelect( graphics );
				break;
			
			// Estado 5: Tela de Game Over
			case 5:
				// Processa input de voltar (soft key direita)
				if ((keysPressed & 0x20) != 0)
				{
					// On the frame Back is pressed nothing is drawn for this screen; the menu
					// appears from the next frame.
					stateCounter = 0;
					screenState = 1; // Retorna ao menu
					
					break;
				}
				
				// Desenha o gráfico de fundo
				drawEmptyStar( graphics, 0 );
				
				graphics.setFont( boldFont );
				graphics.setColor( 0x963F11 );
				graphics.drawString( "GAME OVER", 64, 64, Graphics.TOP | Graphics.HCENTER );
				graphics.setColor( 0x963F11 );
				graphics.setFont( boldFont );
				graphics.drawString( "Back", 128, 128, Graphics.BOTTOM | Graphics.RIGHT );
				
				// Na primeira renderização registra a pontuação e reseta o jogo
				if (stateCounter == 0 && game != null)
				{
					// stateCounter is 0 only on the first frame of this screen, so Level.reset
					// enters the score into highScores once and zeroes it.
					game.reset();
				}
				
				stateCounter++;
				
				break;
			
			// Estado 6: Tela de Nível Completo / Vitória
			case 6:
				// Processa input de voltar (soft key direita)
				if ((keysPressed & 0x20) != 0)
				{
					// The completed level unlocks the next one here as well as on Continue.
					if ((level < 4) && (maxLevelUnlocked < level + 1))
					{
						maxLevelUnlocked = (byte) (level + 1);
					}
					stateCounter = 0;
					screenState = 1; // Retorna ao menu
					
					break;
				}
				
				// Seleciona a cor baseado no nível atual
				drawEmptyStar( graphics, RGB_COLORS[level] );
				
				graphics.setFont( boldFont );
				graphics.setColor( 0x963F11 );
				
				// Mostra mensagem diferente dependendo se é nível final ou intermediário
				if (level < 4)
				{
					// Mostra "LEVEL X COMPLETED"
					graphics.drawString( "LEVEL " + (level + 1) + " COMPLETED", 64, 64, Graphics.TOP | Graphics.HCENTER );
				}
				else
				{
					// Mostra "GAME COMPLETED" - chegou ao fim do jogo
					graphics.drawString( "GAME COMPLETED", 64, 64, Graphics.TOP | Graphics.HCENTER );
					
					// Reseta o jogo na primeira renderização
					if (stateCounter == 0 && game != null)
					{
						// Only the final level resets here; after an earlier level the static
						// score is not zeroed, so it carries into the next level.
						game.reset();
					}
				}
				
				// Desenha os botões apropriados dependendo do estado
				graphics.setColor( 0x963F11 );
				graphics.setFont( boldFont );
				if (level < 4)
				{
					// Desenha botão para avançar (esquerda) e voltar (direita) se não é o último nível
					graphics.drawString( "Continue", 0, 128, Graphics.BOTTOM | Graphics.LEFT );
					graphics.drawString( "Back", 128, 128, Graphics.BOTTOM | Graphics.RIGHT );
				}
				else
				{
					// Desenha apenas o botão de voltar ao menu (game concluído)
					graphics.drawString( "Back", 128, 128, Graphics.BOTTOM | Graphics.RIGHT );
				}
				
				stateCounter++;
				
				// Processa avançar ao próximo nível (centro=0x80, soft key esquerda=0x10)
				if ((level < 4) && ((keysPressed & (0x80 | 0x10)) != 0))
				{
					// Returns to level select in its choosing phase, now showing the next level.
					stateCounter = 0;
					screenState = 4;         // Seleção de nível
					level++;
					
					// Atualiza o nível máximo desbloqueado se necessário
					if (maxLevelUnlocked < level)
					{
						// Raising maxLevelUnlocked lets level select offer this level with >>;
						// saveScores writes it to the record store on exit.
						maxLevelUnlocked = (byte) level;
					}
				}
				
				break;
			
			// Estado 8: Tela de Highscores
			case 8:
				// Desenha o título
				drawTitle( graphics );
				
				// Desenha um fundo escuro translúcido (ARGB 0x9F4C3E20)
				DirectUtils.getDirectGraphics( graphics ).fillPolygon( xPoints, 0, yPoints, 0, 4, 0x9F4C3E20 );
				
				// Desenha o título da tabela de highscores em amarelo
				graphics.setFont( boldFont );
				graphics.setColor( 0xFFFF00 );
				graphics.drawString( "HIGHSCORE", 64, 2, Graphics.TOP | Graphics.HCENTER );
				// Rows start at y 20 and are one font height plus 1 px apart; with a font height
				// of 14, the fifth row starts at 20 + 4 * 15 = 80.
				graphics.setColor( 0xEFEF00 );
				
				// Itera sobre os 5 melhores scores e desenha o número do rank e a pontuação
				for( int i = 0; i < highScores.length; i++ )
				{
					// Calcula a posição Y para esta linha (20 + índice * altura da fonte + padding)
					int y = 20 + i * (boldFontHeight + 1);
					
					// Desenha o rank (1-5) à esquerda em X=20
					graphics.drawString( String.valueOf( i + 1 ), 20, y, Graphics.TOP | Graphics.LEFT );
					
					// Desenha a pontuação alinhada à direita em X=108
					graphics.drawString( String.valueOf( highScores[ i ] ), 108, y, Graphics.TOP | Graphics.RIGHT );
				}
				
				// Desenha o botão de voltar no canto inferior direito
				graphics.setFont( boldFont );
				graphics.setColor( 0xFFFF00 );
				graphics.drawString( "Back", 128, 128, Graphics.BOTTOM | Graphics.RIGHT );
				
				// Processa input de voltar (soft key direita)
				if ((keysPressed & 0x20) != 0)
				{
					stateCounter = 0;
					
					screenState = 1; // Retorna ao menu principal
				}
				
				break;
		}
	}
	
	// Renderizador de seleção e início de níveis (estado 4): seleção→carregamento→atualiza/renderiza gameplay
	// Sub-estados: seleção de nível (0-49 frames), carregamento (50-59 frames), gameplay (60+ frames)
	// Durante seleção, mostra "Level X" com navegação esquerda/direita e opção "Continue"
	// Após confirmar, desenha "Loading..." e carrega o nível
	private final void drawLevelSelect( Graphics graphics )
	{
		// Garante que o nível não ultrapasse o último (índice 4)
		if (level > 4)
		{
			// Capping at 4 keeps RGB_COLORS[level] and Level's per-level arrays within their five
			// entries.
			level = 4;
		}
		
		// game is created only by the loading phase, so this branch relies on having passed
		// through stateCounter 52.
		if (stateCounter >= 60)
		{
			// Gameplay ativo - Atualiza a lógica do nível
			game.update( frameDelta, keysPressed );
			
			// Gameplay ativo - Desenha o estado atual do nível
			game.render( graphics );
			
			// Permite sair do nível com a soft key direita
			if ((keysPressed & 0x20) != 0)
			{
				// The outcome switch below still runs on this frame; if the level has just ended,
				// it overrides the move to the menu.
				stateCounter = 0;
				screenState = 1;         // Retorna ao menu principal
				level = 0;
			}
			
			// Verifica o resultado do nível apos cada frame
			switch ( game.getOutcome() )
			{
				// Nível concluído -> Level Completed
				case 0:
					// Within Level, outcome becomes 0 only through setCompleted; update itself
					// sets only 1.
					screenState = 6;     // Mostra dialogo de conclusao
					stateCounter = 0;
					break;
				
				// Jogador sem vidas -> Game Over
				case 1:
					// Level.update sets 1 once the player's lives drop below zero.
					screenState = 5;     // Mostra dialogo de game over
					stateCounter = 0;
					break;
			}
		}
		else
		{
			// Desenha o gráfico de fundo
			drawEmptyStar( graphics, RGB_COLORS[level] );
			
			// Mostra o número do nível em contraste
			graphics.setFont( boldFont );
			graphics.setColor( 0x963F11 );
			// level is 0-based, so the label shows level + 1.
			graphics.drawString( "Level " + (level + 1), 64, 10, Graphics.TOP | Graphics.HCENTER );
			graphics.setFont( plainFont );
			
			// Seleção de nível (stateCounter < 50)
			if (stateCounter < 50)
			{
				graphics.setFont( boldFont );
				
				// Desenha as setas de navegação quando há nível anterior/seguinte disponível
				if (level > 0)
				{
					graphics.drawString( "<<", 20, 11, Graphics.TOP | Graphics.HCENTER );
				}
				// >> appears only while a higher level is unlocked, matching the rule for the
				// right arrow below.
				if (level < maxLevelUnlocked)
				{
					graphics.drawString( ">>", 108, 11, Graphics.TOP | Graphics.HCENTER );
				}
				
				// Desenha o botão para continuar para o jogo
				graphics.drawString( "Continue", 1, 128, Graphics.BOTTOM | Graphics.LEFT );
				
				// Desenha o botão para voltar ao menu principal
				graphics.drawString( "Back", 128, 128, Graphics.BOTTOM | Graphics.RIGHT );
				
				// Confirma o nível (centro=0x80, soft key esquerda=0x10)
				if ((keysPressed & (0x80 | 0x10)) != 0)
				{
					// 50 starts the loading phase; because of the else-if chain, confirm wins over
					// arrow keys pressed on the same frame.
					stateCounter = 50;   // Passa para o carregamento
				}
				// Navegação para a esquerda - volta para nível anterior (tecla 4=0x800, LEFT=0x4)
				else if ((keysPressed & (0x800 | 0x4)) != 0)
				{
					if (level > 0)
					{
						level--; // Decrementa o nível selecionado
					}
				}
				// Navegação para a direita - avança para nível desbloqueado (tecla 6=0x2000, RIGHT=0x8)
				else if ((keysPressed & (0x2000 | 0x8)) != 0)
				{
					if (level < maxLevelUnlocked)
					{
						level++; // Incrementa o nível selecionado
					}
				}
				
				// Processa voltar ao menu (soft key direita)
				if ((keysPressed & 0x20) != 0)
				{
					// level goes back to 0 so the next visit starts at the first level.
					stateCounter = 0;
					screenState = 1; // Retorna ao menu
					level = 0;
					emptyImage = null;
					
					System.gc();     // Sugere coleta de lixo
				}
			}
			else
			{
				// Loading - Tela "Loading..." enquanto carrega o nível
				graphics.drawString( "Loading...", 64, 64, Graphics.BOTTOM | Graphics.HCENTER );
				
				// The counter goes 50, 51, 52. "Loading..." is therefore shown for a full frame
				// before the load, which runs inside paint, stalls the second frame.
				stateCounter++;
				
				// Inicia o carregamento do nível após 2 frames
				if (stateCounter == 52)
				{
					// Libera imagens e textos antes de carregar novo nível
					titleImage = null;
					// Every image and text the menus use is dropped; drawTitle, drawEmptyStar and
					// the help and credits screens reload them lazily when needed again.
					emptyImage = null;
					helpLines = null;
					aboutLines = null;
					
					System.gc();
					
					// Aguarda 100ms para GC completar
					waitUntil( 100 );
					
					// Aloca a instância da lógica de nível na primeira chamada
					if (game == null)
					{
						// Reused when coming from the level-complete screen; the menu nulls game,
						// so a game started from the menu gets a new Level.
						game = new Level();
					}
					
					// Inicializa o nível selecionado
					game.start( level );
					
					// Reseta o delta de tempo para evitar salto no gameplay
					frameDelta = 0;
					stateCounter = 60;   // Entra em gameplay na próxima frame
				}
			}
		}
	}
	
	// Carrega arquivo texto linha-por-linha: formato byte(numLines) + UTF(string) por linha (usado por HELP/ABOUT)
	private static String[] loadTextLines( String path, Object obj )
	{
		// obj only supplies a Class for getResourceAsStream; the leading slash in path makes it
		// absolute within the JAR.
		try
		{
			// Estrutura: Um byte no início com o número de linhas, seguido de N linhas codificadas em UTF
			InputStream is = obj.getClass().getResourceAsStream( path );
			// The line count is a signed byte, so a file holds at most 127 lines; each line
			// follows as a DataInput modified-UTF-8 string with a two-byte length prefix.
			DataInputStream dis = new DataInputStream( is );
			
			// Lê o número de linhas armazenado no primeiro byte do arquivo
			byte lineCount = dis.readByte();
			
			// Cria um array de strings com o tamanho necessário
			String result[] = new String[ lineCount ];
			
			// Lê cada uma das linhas usando readUTF
			for( int i = 0; i < lineCount; i++ )
			{
				result[ i ] = dis.readUTF();
			}
			
			// Fecha o stream
			dis.close();
			
			// Libera referências aos streams
			is = null;
			
			dis = null;
			
			System.gc();
			
			return result;
		}
		catch (IOException ioe)
		{
			// Retorna null se houver erro ao ler
			return null;
		}
	}
}
